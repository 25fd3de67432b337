// Stand-in for the file-storage SDK's permissions of the user on a node.
package com.pelladex.sdk.model;

import org.json.JSONObject;

public class NodePermissions {

    private final JSONObject mJson;

    /** Built by the SDK from the server's JSON. */
    public NodePermissions(JSONObject json) {
        mJson = json != null ? json : new JSONObject();
    }

    public boolean getManage() { return mJson.optBoolean("manage"); }
    public boolean getRead() { return mJson.optBoolean("read"); }
    public boolean getCreate() { return mJson.optBoolean("create"); }
    public boolean getChange() { return mJson.optBoolean("change"); }
    public boolean getDelete() { return mJson.optBoolean("delete"); }
    public boolean getManageUploadShare() { return mJson.optBoolean("manageUploadShare"); }
    public boolean getManageDownloadShare() { return mJson.optBoolean("manageDownloadShare"); }
    public boolean getReadRecycleBin() { return mJson.optBoolean("readRecycleBin"); }
    public boolean getRestoreRecycleBin() { return mJson.optBoolean("restoreRecycleBin"); }
    public boolean getDeleteRecycleBin() { return mJson.optBoolean("deleteRecycleBin"); }
}
