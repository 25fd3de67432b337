// Stand-in for com.pelladex.sdk.error.PelladexException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * Checked base of every SDK error.
 */
public class PelladexException extends Exception {

    public PelladexException(String message) {
        super(message);
    }

    public PelladexException(String message, Throwable cause) {
        super(message, cause);
    }
}
