// Stand-in for com.pelladex.sdk.model.CreateRoomRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A new room, at the top level (no parent) or in a room.
 */
public class CreateRoomRequest {

    private final JSONObject mJson;

    private CreateRoomRequest(JSONObject json) {
        mJson = json;
    }

    /** The request as the SDK sends it. */
    public JSONObject toJson() {
        return mJson;
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();

        public Builder(String name) {
            Json.put(mJson, "name", name);
        }

        public Builder parentId(Long parentId) {
            Json.put(mJson, "parentId", parentId);
            return this;
        }

        public Builder adminUserIds(List<Long> ids) {
            Json.put(mJson, "adminIds", ids != null ? new JSONArray(ids) : null);
            return this;
        }

        public CreateRoomRequest build() {
            return new CreateRoomRequest(mJson);
        }
    }
}
