// Stand-in for com.pelladex.sdk.model.CreateUploadShareRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

import java.util.Date;

/**
 * A share link through which others can upload into a room or folder.
 */
public class CreateUploadShareRequest {

    private final JSONObject mJson;

    private CreateUploadShareRequest(JSONObject json) {
        mJson = json;
    }

    /** The request as the SDK sends it. */
    public JSONObject toJson() {
        return mJson;
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();

        public Builder(long targetNodeId) {
            Json.put(mJson, "targetId", targetNodeId);
        }

        public Builder name(String name) {
            Json.put(mJson, "name", name);
            return this;
        }

        public Builder notifyCreator(boolean notify) {
            Json.put(mJson, "notifyCreator", notify);
            return this;
        }

        public Builder showUploadedFiles(boolean show) {
            Json.put(mJson, "showUploadedFiles", show);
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

        public Builder maxUploads(int maxUploads) {
            Json.put(mJson, "maxSlots", maxUploads);
            return this;
        }

        public Builder accessPassword(String password) {
            Json.put(mJson, "password", password);
            return this;
        }

        /** Days after which uploaded files are removed. */
        public Builder filesExpirationPeriod(int days) {
            Json.put(mJson, "filesExpiryPeriod", days);
            return this;
        }

        /** Bytes the share may take in all. */
        public Builder maxQuota(long bytes) {
            Json.put(mJson, "maxSize", bytes);
            return this;
        }

        public CreateUploadShareRequest build() {
            return new CreateUploadShareRequest(mJson);
        }
    }
}
