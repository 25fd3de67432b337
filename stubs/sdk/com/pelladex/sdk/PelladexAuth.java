// Stand-in for com.pelladex.sdk.PelladexAuth of the file-storage SDK: the OAuth client and tokens a client signs in with.
package com.pelladex.sdk;

/**
 * Immutable; a refresh gives the client a new instance. Client id and secret may be null (the
 * stand-in server needs neither).
 */
public class PelladexAuth {

    private final String mClientId;
    private final String mClientSecret;
    private final String mAccessToken;
    private final String mRefreshToken;

    public PelladexAuth(String clientId, String clientSecret, String accessToken, String refreshToken) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
