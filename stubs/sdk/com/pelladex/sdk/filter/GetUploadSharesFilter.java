// Stand-in for com.pelladex.sdk.filter.GetUploadSharesFilter of the file-storage SDK.
package com.pelladex.sdk.filter;

import okhttp3.HttpUrl;

/** Filters for listing upload shares. */
public class GetUploadSharesFilter {

    private ShareNameFilter mNameFilter;

    public GetUploadSharesFilter() {
    }

    public void addNameFilter(ShareNameFilter filter) {
        mNameFilter = filter;
    }

    /** Adds the filters to a request URL of the SDK. */
    public void apply(HttpUrl.Builder url) {
        if (mNameFilter != null) {
            url.addQueryParameter("name_cn", mNameFilter.getValue());
        }
    }
}
