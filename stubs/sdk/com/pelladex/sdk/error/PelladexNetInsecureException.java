// Stand-in for com.pelladex.sdk.error.PelladexNetInsecureException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * The connection could not be made secure (TLS failure).
 */
public class PelladexNetInsecureException extends PelladexNetIOException {

    public PelladexNetInsecureException(String message) {
        super(message);
    }

    public PelladexNetInsecureException(String message, Throwable cause) {
        super(message, cause);
    }
}
