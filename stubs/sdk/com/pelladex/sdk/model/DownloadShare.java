// Stand-in for com.pelladex.sdk.model.DownloadShare of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

import java.util.Date;

public class DownloadShare {

    private final JSONObject mJson;

    /** Built by the SDK from the server's JSON. */
    public DownloadShare(JSONObject json) {
        mJson = json;
    }

    public long getId() { return mJson.optLong("id"); }
    public long getNodeId() { return mJson.optLong("nodeId"); }
    public String getNodePath() { return Json.string(mJson, "nodePath"); }
    public String getName() { return Json.string(mJson, "name"); }
    public String getNotes() { return Json.string(mJson, "notes"); }
    public Date getCreatedAt() { return Json.date(mJson, "createdAt"); }
    public Date getExpireAt() { return Json.date(mJson, "expireAt"); }
    public String getAccessKey() { return Json.string(mJson, "accessKey"); }
    public Integer getMaxDownloads() { return Json.intValue(mJson, "maxDownloads"); }
    public int getCntDownloads() { return mJson.optInt("cntDownloads"); }
    public boolean isProtected() { return mJson.optBoolean("isProtected"); }
    public boolean isEncrypted() { return mJson.optBoolean("isEncrypted"); }
}
