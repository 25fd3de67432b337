// Stand-in for com.pelladex.sdk.model.NodeList of the file-storage SDK: one page of nodes and the total.
package com.pelladex.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class NodeList {

    private final List<Node> mItems = new ArrayList<>();
    private final long mTotal;

    /** Built by the SDK from the server's JSON. */
    public NodeList(JSONObject json) {
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            mItems.add(new Node(items.optJSONObject(i)));
        }
        JSONObject range = json.optJSONObject("range");
        mTotal = range != null ? range.optLong("total", mItems.size()) : mItems.size();
    }

    public List<Node> getItems() {
        return mItems;
    }

    public long getTotal() {
        return mTotal;
    }
}
