/*
 * Subtype of InstabrandNetIOException with no added state; catch it before
 * InstabrandNetIOException when interruption needs separate handling, since the parent catch also
 * matches it.
 */
package com.pelladex.instabrand.error;

public class InstabrandNetIOInterruptedException extends  InstabrandNetIOException {
    private static final long serialVersionUID = 4537171225954265678L;

    public InstabrandNetIOInterruptedException() {
    }

    public InstabrandNetIOInterruptedException(String detailMessage) {
        super(detailMessage);
    }

    public InstabrandNetIOInterruptedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
