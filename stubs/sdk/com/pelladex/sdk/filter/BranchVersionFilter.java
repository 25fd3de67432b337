// Stand-in for com.pelladex.sdk.filter.BranchVersionFilter of the file-storage SDK.
package com.pelladex.sdk.filter;

/** Branch version is at least the value. */
public class BranchVersionFilter {

    private final String mValue;

    private BranchVersionFilter(String value) {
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

        public Builder ge(long value) {
            mValue = String.valueOf(value);
            return this;
        }

        public BranchVersionFilter build() {
            return new BranchVersionFilter(mValue);
        }
    }
}
