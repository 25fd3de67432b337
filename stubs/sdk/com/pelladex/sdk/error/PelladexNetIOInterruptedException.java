// Stand-in for com.pelladex.sdk.error.PelladexNetIOInterruptedException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * The calling thread was interrupted during a request or transfer.
 */
public class PelladexNetIOInterruptedException extends PelladexNetIOException {

    public PelladexNetIOInterruptedException(String message) {
        super(message);
    }

    public PelladexNetIOInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
