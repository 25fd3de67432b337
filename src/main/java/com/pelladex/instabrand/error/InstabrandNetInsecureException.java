/*
 * Subtype of InstabrandNetIOException adding no fields; constructors forward message and cause
 * unchanged, so catching the parent or InstabrandException also receives it.
 */
package com.pelladex.instabrand.error;

public class InstabrandNetInsecureException extends InstabrandNetIOException {
    private static final long serialVersionUID = -7328327402956962496L;

    public InstabrandNetInsecureException() {
    }

    public InstabrandNetInsecureException(String detailMessage) {
        super(detailMessage);
    }

    public InstabrandNetInsecureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
