// Stand-in for com.pelladex.sdk.error.PelladexNetIOException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * The server could not be reached or the connection broke.
 */
public class PelladexNetIOException extends PelladexException {

    public PelladexNetIOException(String message) {
        super(message);
    }

    public PelladexNetIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
