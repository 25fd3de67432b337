// Stand-in for com.pelladex.sdk.model.ResolutionStrategy of the file-storage SDK.
package com.pelladex.sdk.model;

/** What an upload does when its name is taken; without one the server picks a free name. */
public enum ResolutionStrategy {
    OVERWRITE("overwrite");

    private final String mValue;

    ResolutionStrategy(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
