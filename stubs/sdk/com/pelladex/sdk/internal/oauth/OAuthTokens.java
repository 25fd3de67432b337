// Stand-in for com.pelladex.sdk.internal.oauth.OAuthTokens of the file-storage SDK.
package com.pelladex.sdk.internal.oauth;

/** The tokens a code exchange gives. */
public class OAuthTokens {

    public String accessToken;
    public String refreshToken;
}
