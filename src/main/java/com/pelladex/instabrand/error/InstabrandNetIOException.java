/*
 * Checked InstabrandException subtype that is also the parent of the interrupted and insecure
 * network exceptions, so catching it covers both.
 */
package com.pelladex.instabrand.error;

public class InstabrandNetIOException extends InstabrandException {
    private static final long serialVersionUID = -1497143863572050306L;

    public InstabrandNetIOException() {
    }

    public InstabrandNetIOException(String detailMessage) {
        super(detailMessage);
    }

    public InstabrandNetIOException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
