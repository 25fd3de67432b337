/*
 * Root checked exception; every other exception here extends it, directly or through
 * InstabrandNetIOException, so one catch handles them all.
 */
package com.pelladex.instabrand.error;

public class InstabrandException extends Exception {

    private static final long serialVersionUID = 5642720416433996541L;

    public InstabrandException() {
    }

    public InstabrandException(String detailMessage) {
        super(detailMessage);
    }

    public InstabrandException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
