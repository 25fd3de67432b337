/*
 * Holds the result of an OAuth authorization step: a response code plus the OAuth state and code
 * strings, all fixed at construction.
 */
package at.drei.cloud.service;

public class AuthorizationResponse {
    private final DreiCloudResponseCode mCode;
    private final String                mOAuthState;
    private final String                mOAuthCode;


    public AuthorizationResponse(DreiCloudResponseCode code,
                                 String oAuthState,
                                 String oAuthCode) {
        mCode       = code;
        mOAuthState = oAuthState;
        mOAuthCode  = oAuthCode;
    }

    /**
     * A null code counts as failure, and UNKNOWN (number 0) also returns false because success
     * needs a number above zero.
     */
    public boolean wasSuccessful() { return mCode != null && mCode.isSuccess(); }

    public DreiCloudResponseCode getCode() {
        return mCode;
    }

    public String getOAuthState() {
        return mOAuthState;
    }

    public String getOAuthCode() {
        return mOAuthCode;
    }

}
