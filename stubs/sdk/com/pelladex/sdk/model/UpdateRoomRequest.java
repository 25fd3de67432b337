// Stand-in for com.pelladex.sdk.model.UpdateRoomRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONObject;

/**
 * Changes of a room; the app only renames.
 */
public class UpdateRoomRequest {

    private final JSONObject mJson;

    private UpdateRoomRequest(JSONObject json) {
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

        public UpdateRoomRequest build() {
            return new UpdateRoomRequest(mJson);
        }
    }
}
