// Stand-in for com.pelladex.sdk.error.PelladexCryptoException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * Client-side encryption failed: a wrong password or a damaged file or key.
 */
public class PelladexCryptoException extends PelladexException {

    private final PelladexCryptoCode mCode;

    public PelladexCryptoException(PelladexCryptoCode code, Throwable cause) {
        super(code.name(), cause);
        mCode = code;
    }

    public PelladexCryptoCode getCode() {
        return mCode;
    }
}
