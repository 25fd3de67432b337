// Stand-in for com.pelladex.sdk.model.UserAccount of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

import java.util.UUID;

public class UserAccount {

    private final JSONObject mJson;

    /** Built by the SDK from the server's JSON. */
    public UserAccount(JSONObject json) {
        mJson = json;
    }

    public long getId() { return mJson.optLong("id"); }
    public String getFirstName() { return Json.string(mJson, "firstName"); }
    public String getLastName() { return Json.string(mJson, "lastName"); }
    public String getUsername() { return Json.string(mJson, "userName"); }
    public String getEmail() { return Json.string(mJson, "email"); }
    public UUID getAvatarUuid() { return UUID.fromString(mJson.optString("avatarUuid")); }
    /** True once the user has a key pair. */
    public boolean hasEncryptionEnabled() { return mJson.optBoolean("hasEncryptionEnabled"); }
    public boolean needsToAcceptEULA() { return mJson.optBoolean("needsToAcceptEULA"); }
    public boolean needsToChangeUserName() { return mJson.optBoolean("needsToChangeUserName"); }
    public boolean needsToChangePassword() { return mJson.optBoolean("needsToChangePassword"); }
}
