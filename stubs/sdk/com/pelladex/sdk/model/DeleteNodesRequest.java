// Stand-in for com.pelladex.sdk.model.DeleteNodesRequest of the file-storage SDK.
package com.pelladex.sdk.model;

import com.pelladex.sdk.internal.Json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Nodes to delete with everything below them.
 */
public class DeleteNodesRequest {

    private final JSONObject mJson;

    private DeleteNodesRequest(JSONObject json) {
        mJson = json;
    }

    /** The request as the SDK sends it. */
    public JSONObject toJson() {
        return mJson;
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();

        public Builder(List<Long> nodeIds) {
            Json.put(mJson, "nodeIds", new JSONArray(nodeIds));
        }

        public DeleteNodesRequest build() {
            return new DeleteNodesRequest(mJson);
        }
    }
}
