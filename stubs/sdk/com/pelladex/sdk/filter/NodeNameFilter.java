// Stand-in for com.pelladex.sdk.filter.NodeNameFilter of the file-storage SDK.
package com.pelladex.sdk.filter;

/** Node name equals the value (ignoring case). */
public class NodeNameFilter {

    private final String mValue;

    private NodeNameFilter(String value) {
        mValue = value;
    }

    /** The value as the server's query value. */
    public String getValue() {
        return mValue;
    }

    public static class Builder {

        private String mValue;

        public Builder() {
        }

        public Builder eq(String value) {
            mValue = String.valueOf(value);
            return this;
        }

        public NodeNameFilter build() {
            return new NodeNameFilter(mValue);
        }
    }
}
