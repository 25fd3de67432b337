// Stand-in for com.pelladex.sdk.model.CopyNodesRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copy nodes of one parent into a target room or folder.
 */
public class CopyNodesRequest {

    private final JSONObject mJson;

    private CopyNodesRequest(JSONObject json) {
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
            Json.put(mJson, "items", new JSONArray());
        }

        public Builder addSourceNode(long nodeId) {
            mJson.optJSONArray("items").put(Json.put(new JSONObject(), "id", nodeId));
            return this;
        }

        public CopyNodesRequest build() {
            return new CopyNodesRequest(mJson);
        }
    }
}
