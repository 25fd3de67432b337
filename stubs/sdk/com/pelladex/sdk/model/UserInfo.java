// Stand-in for the file-storage SDK's short user info (a node's creator or last editor).
package com.pelladex.sdk.model;

import org.json.JSONObject;

public class UserInfo {

    private final String mDisplayName;

    /** Built by the SDK from the server's JSON. */
    public UserInfo(JSONObject json) {
        mDisplayName = json != null ? json.optString("displayName", "") : "";
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
