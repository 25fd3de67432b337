/*
 * Maps numeric server API error codes to fixed constants with a readable message, and getErrorCode
 * looks a number back up, falling back to SERVER_UNKNOWN_ERROR.
 */
package com.pelladex.instabrand.error;

public enum InstabrandApiCode {
    VALIDATION_UNKNOWN_ERROR(-100, "The server request was invalid."),
    SERVER_UNKNOWN_ERROR(-200, "A server error occurred."),
    SERVER_BRANDING_NOT_FOUND(-201, "Requested branding was not found."),
    SERVER_BRANDING_ITEM_NOT_FOUND(-202, "Requested branding text/color/image was not found.");

    private int mNumber;
    private final String mText;

    InstabrandApiCode( int number, String text )
    {
        mNumber = number;
        mText = text;
    }

    public int getNumber()
    {
        return mNumber;
    }

    public String getText()
    {
        return mText;
    }

    public static InstabrandApiCode getErrorCode(Integer code)
    {
        // Checked before the loop because the comparison below unboxes code and would throw on
        // null.
        if( code == null )
            return SERVER_UNKNOWN_ERROR;

        for( InstabrandApiCode e : InstabrandApiCode.values())
        {
            if( e.mNumber == code )
                return e;
        }

        // Any number matching no constant, such as 999, lands here.
        return SERVER_UNKNOWN_ERROR;
    }
}
