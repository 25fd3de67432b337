// Stand-in for com.pelladex.sdk.model.NodeType of the file-storage SDK.
package com.pelladex.sdk.model;

public enum NodeType {
    ROOM("room"),
    FOLDER("folder"),
    FILE("file");

    private final String mValue;

    NodeType(String value) {
        mValue = value;
    }

    /** "room", "folder" or "file", as the server writes it. */
    public String getValue() {
        return mValue;
    }

    public static NodeType getByValue(String value) {
        for (NodeType type : values()) {
            if (type.mValue.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
