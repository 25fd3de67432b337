// Stand-in for com.pelladex.sdk.model.UpdateFolderRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

/**
 * Changes of a folder; the app only renames.
 */
public class UpdateFolderRequest {

    private final JSONObject mJson;

    private UpdateFolderRequest(JSONObject json) {
        mJson = json;
    }

    /** The request as the SDK sends it. */
    public JSONObject toJson() {
        return mJson;
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();

        public Builder(long nodeId) {
            Json.put(mJson, "id", nodeId);
        }

        public Builder name(String name) {
            Json.put(mJson, "name", name);
            return this;
        }

        public UpdateFolderRequest build() {
            return new UpdateFolderRequest(mJson);
        }
    }
}
