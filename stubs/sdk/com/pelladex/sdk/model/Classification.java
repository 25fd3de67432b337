// Stand-in for the file-storage SDK's node classification (reached through Node.getClassification()).
package com.pelladex.sdk.model;

public enum Classification {
    PUBLIC(1),
    INTERNAL(2),
    CONFIDENTIAL(3),
    STRICTLY_CONFIDENTIAL(4);

    private final int mValue;

    Classification(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static Classification getByValue(Integer value) {
        for (Classification c : values()) {
            if (value != null && c.mValue == value) {
                return c;
            }
        }
        return null;
    }
}
