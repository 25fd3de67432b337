/*
 * Checked exception carrying an InstabrandApiCode, whose text becomes the message, so callers can
 * branch on the server error.
 */
package com.pelladex.instabrand.error;

public class InstabrandApiException extends InstabrandException {
    private static final long serialVersionUID = -363709480322215168L;

    private InstabrandApiCode mCode;

    /**
     * Sets the code but leaves the message null.
     */
    public InstabrandApiException()
    {
        mCode = InstabrandApiCode.SERVER_UNKNOWN_ERROR;
    }

    public InstabrandApiException( InstabrandApiCode api_error_code )
    {
        super( api_error_code.getText() );
        mCode = api_error_code;
    }

    public InstabrandApiCode getCode()
    {
        return mCode;
    }
}
