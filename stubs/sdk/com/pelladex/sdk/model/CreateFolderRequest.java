// Stand-in for com.pelladex.sdk.model.CreateFolderRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

/**
 * A new folder in a room or folder.
 */
public class CreateFolderRequest {

    private final JSONObject mJson;

    private CreateFolderRequest(JSONObject json) {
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

        public CreateFolderRequest build() {
            return new CreateFolderRequest(mJson);
        }
    }
}
