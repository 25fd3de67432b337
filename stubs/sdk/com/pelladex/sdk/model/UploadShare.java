// Stand-in for com.pelladex.sdk.model.UploadShare of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

import java.util.Date;

public class UploadShare {

    private final JSONObject mJson;

    /** Built by the SDK from the server's JSON. */
    public UploadShare(JSONObject json) {
        mJson = json;
    }

    public long getId() { return mJson.optLong("id"); }
    public long getTargetNodeId() { return mJson.optLong("targetId"); }
    public String getTargetNodePath() { return Json.string(mJson, "targetPath"); }
    public String getName() { return Json.string(mJson, "name"); }
    public String getNotes() { return Json.string(mJson, "notes"); }
    public Date getCreatedAt() { return Json.date(mJson, "createdAt"); }
    public Date getExpireAt() { return Json.date(mJson, "expireAt"); }
    public Integer getFilesExpirePeriod() { return Json.intValue(mJson, "filesExpiryPeriod"); }
    public String getAccessKey() { return Json.string(mJson, "accessKey"); }
    public Integer getMaxUploads() { return Json.intValue(mJson, "maxSlots"); }
    public Integer getCntUploads() { return Json.intValue(mJson, "cntUploads"); }
    public Long getMaxQuota() { return Json.longValue(mJson, "maxSize"); }
    public boolean isProtected() { return mJson.optBoolean("isProtected"); }
    public boolean isEncrypted() { return mJson.optBoolean("isEncrypted"); }
}
