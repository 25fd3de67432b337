// Stand-in for com.pelladex.sdk.model.CreateDownloadShareRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

import java.util.Date;

/**
 * A share link for downloading a node. A file in an encrypted room needs an encryption password
 * (the share's key pair is locked with it); other nodes may have an access password.
 */
public class CreateDownloadShareRequest {

    private final JSONObject mJson;
    private final String mEncryptionPassword;

    private CreateDownloadShareRequest(JSONObject json, String encryptionPassword) {
        mJson = json;
        mEncryptionPassword = encryptionPassword;
    }

    /** The request as the SDK sends it, without the encryption password (that stays on the client). */
    public JSONObject toJson() {
        return mJson;
    }

    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();
        private String mEncryptionPassword;

        public Builder(long nodeId) {
            Json.put(mJson, "nodeId", nodeId);
        }

        public Builder notifyCreator(boolean notify) {
            Json.put(mJson, "notifyCreator", notify);
            return this;
        }

        public Builder showCreatorName(boolean show) {
            Json.put(mJson, "showCreatorName", show);
            return this;
        }

        public Builder notes(String notes) {
            Json.put(mJson, "notes", notes);
            return this;
        }

        public Builder expirationDate(Date date) {
            Json.put(mJson, "expireAt", date != null ? Json.format(date) : null);
            return this;
        }

        public Builder maxDownloads(int maxDownloads) {
            Json.put(mJson, "maxDownloads", maxDownloads);
            return this;
        }

        public Builder encryptionPassword(String password) {
            mEncryptionPassword = password;
            return this;
        }

        public Builder accessPassword(String password) {
            Json.put(mJson, "password", password);
            return this;
        }

        public CreateDownloadShareRequest build() {
            return new CreateDownloadShareRequest(mJson, mEncryptionPassword);
        }
    }
}
