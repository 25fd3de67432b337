// Stand-in for com.pelladex.sdk.model.UserKeyPairAlgorithm of the file-storage SDK.
package com.pelladex.sdk.model;

/** A key-pair algorithm the server offers. */
public class UserKeyPairAlgorithm {

    /** Key-pair versions; "A" is RSA-2048 (see internal.crypto.Crypto). */
    public enum Version {
        A("A");

        private final String mValue;

        Version(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /** Null for a value this SDK does not know. */
        public static Version getByValue(String value) {
            for (Version version : values()) {
                if (version.mValue.equals(value)) {
                    return version;
                }
            }
            return null;
        }
    }

    private final Version mVersion;

    public UserKeyPairAlgorithm(Version version) {
        mVersion = version;
    }

    public Version getVersion() {
        return mVersion;
    }
}
