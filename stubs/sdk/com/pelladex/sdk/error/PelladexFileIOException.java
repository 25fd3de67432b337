// Stand-in for com.pelladex.sdk.error.PelladexFileIOException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * A local file or stream could not be read or written.
 */
public class PelladexFileIOException extends PelladexException {

    public PelladexFileIOException(String message) {
        super(message);
    }

    public PelladexFileIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
