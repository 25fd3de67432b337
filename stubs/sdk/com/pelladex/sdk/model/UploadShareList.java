// Stand-in for the file-storage SDK's page of upload shares (reached through Shares.getUploadShares()).
package com.pelladex.sdk.model;

import org.json.JSONObject;

public class UploadShareList {

    private final long mTotal;

    /** Built by the SDK from the server's JSON. */
    public UploadShareList(JSONObject json) {
        JSONObject range = json.optJSONObject("range");
        mTotal = range != null ? range.optLong("total") : 0;
    }

    public long getTotal() {
        return mTotal;
    }
}
