// Stand-in for com.pelladex.sdk.filter.GetNodesFilters of the file-storage SDK.
package com.pelladex.sdk.filter;

import okhttp3.HttpUrl;

/** Filters for listing the children of a node. */
public class GetNodesFilters {

    private NodeTypeFilter mTypeFilter;
    private NodeNameFilter mNameFilter;

    public GetNodesFilters() {
    }

    public void addNodeTypeFilter(NodeTypeFilter filter) {
        mTypeFilter = filter;
    }

    public void addNodeNameFilter(NodeNameFilter filter) {
        mNameFilter = filter;
    }

    /** Adds the filters to a request URL of the SDK. */
    public void apply(HttpUrl.Builder url) {
        if (mTypeFilter != null) {
            url.addQueryParameter("type", mTypeFilter.getValue());
        }
        if (mNameFilter != null) {
            url.addQueryParameter("name", mNameFilter.getValue());
        }
    }
}
