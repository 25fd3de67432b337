// Stand-in for com.pelladex.sdk.error.PelladexCryptoCode of the file-storage SDK.
package com.pelladex.sdk.error;

public enum PelladexCryptoCode {
    /** The password does not unlock the private key (or no password is set). */
    INVALID_PASSWORD_ERROR,
    /** Encrypted content or a wrapped key is damaged. */
    BAD_FILE_ERROR
}
