// Stand-in for com.pelladex.sdk.model.FileUploadRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

/**
 * Where an upload goes and what happens when the name is taken.
 */
public class FileUploadRequest {

    private final JSONObject mJson;

    private FileUploadRequest(JSONObject json) {
        mJson = json;
    }

    /** The request as the SDK sends it. */
    public JSONObject toJson() {
        return mJson;
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();

        public Builder(long parentId, String name) {
            Json.put(mJson, "parentId", parentId);
            Json.put(mJson, "name", name);
        }

        public Builder resolutionStrategy(ResolutionStrategy strategy) {
            Json.put(mJson, "resolutionStrategy", strategy != null ? strategy.getValue() : null);
            return this;
        }

        public FileUploadRequest build() {
            return new FileUploadRequest(mJson);
        }
    }
}
