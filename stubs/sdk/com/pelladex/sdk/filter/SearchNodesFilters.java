// Stand-in for com.pelladex.sdk.filter.SearchNodesFilters of the file-storage SDK.
package com.pelladex.sdk.filter;

import okhttp3.HttpUrl;

/** Filters for a node search. */
public class SearchNodesFilters {

    private NodeTypeFilter mTypeFilter;
    private BranchVersionFilter mBranchVersionFilter;

    public SearchNodesFilters() {
    }

    public void addNodeTypeFilter(NodeTypeFilter filter) {
        mTypeFilter = filter;
    }

    public void addBranchVersionFilter(BranchVersionFilter filter) {
        mBranchVersionFilter = filter;
    }

    /** Adds the filters to a request URL of the SDK. */
    public void apply(HttpUrl.Builder url) {
        if (mTypeFilter != null) {
            url.addQueryParameter("type", mTypeFilter.getValue());
        }
        if (mBranchVersionFilter != null) {
            url.addQueryParameter("branch_version_ge", mBranchVersionFilter.getValue());
        }
    }
}
