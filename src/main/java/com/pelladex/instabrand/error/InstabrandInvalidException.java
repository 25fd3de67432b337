/*
 * Checked InstabrandException subtype with no state of its own; its constructors pass a message
 * and optional cause straight to the parent.
 */
package com.pelladex.instabrand.error;

public class InstabrandInvalidException extends InstabrandException {
    private static final long serialVersionUID = -1357971438360205406L;

    public InstabrandInvalidException() {
    }

    public InstabrandInvalidException(String detailMessage) {
        super(detailMessage);
    }

    public InstabrandInvalidException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
