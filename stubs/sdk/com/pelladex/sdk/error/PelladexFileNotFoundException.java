// Stand-in for com.pelladex.sdk.error.PelladexFileNotFoundException of the file-storage SDK.
package com.pelladex.sdk.error;

/**
 * A local file does not exist.
 */
public class PelladexFileNotFoundException extends PelladexFileIOException {

    public PelladexFileNotFoundException(String message) {
        super(message);
    }

    public PelladexFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
