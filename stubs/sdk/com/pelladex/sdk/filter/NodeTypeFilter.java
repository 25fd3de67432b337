// Stand-in for com.pelladex.sdk.filter.NodeTypeFilter of the file-storage SDK.
package com.pelladex.sdk.filter;

import com.pelladex.sdk.model.NodeType;

/** Node type equals one of the given types (eq(..).or().eq(..)). */
public class NodeTypeFilter {

    private final String mValue;

    private NodeTypeFilter(String value) {
        mValue = value;
    }

    /** The types as the server's query value, e.g. "room,folder". */
    public String getValue() {
        return mValue;
    }

    public static class Builder {

        private final StringBuilder mTypes = new StringBuilder();

        public Builder() {
        }

        public Builder eq(NodeType type) {
            if (mTypes.length() > 0) {
                mTypes.append(',');
            }
            mTypes.append(type.getValue());
            return this;
        }

        public Builder or() {
            return this;
        }

        public NodeTypeFilter build() {
            return new NodeTypeFilter(mTypes.toString());
        }
    }
}
