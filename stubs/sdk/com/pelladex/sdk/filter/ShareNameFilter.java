// Stand-in for com.pelladex.sdk.filter.ShareNameFilter of the file-storage SDK.
package com.pelladex.sdk.filter;

/** Share name contains the value (ignoring case). */
public class ShareNameFilter {

    private final String mValue;

    private ShareNameFilter(String value) {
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

        public Builder cn(String value) {
            mValue = String.valueOf(value);
            return this;
        }

        public ShareNameFilter build() {
            return new ShareNameFilter(mValue);
        }
    }
}
