// Stand-in for com.pelladex.sdk.error.PelladexApiException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * The server answered with an error; its code is the PelladexApiCode the server named.
 */
public class PelladexApiException extends PelladexException {

    private final PelladexApiCode mCode;

    public PelladexApiException(PelladexApiCode code, String message) {
        super(message != null ? message : code.name());
        mCode = code;
    }

    public PelladexApiCode getCode() {
        return mCode;
    }
}
