// Stand-in for com.pelladex.sdk.internal.oauth.OAuthClient of the file-storage SDK: code exchange and token revocation.
package com.pelladex.sdk.internal.oauth;

import com.pelladex.sdk.Log;
import com.pelladex.sdk.PelladexHttpConfig;
import com.pelladex.sdk.error.PelladexApiCode;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.Rest;

import org.json.JSONObject;

import java.net.URL;

import okhttp3.FormBody;

/**
 * Talks to the server's /oauth/token and /oauth/revoke. The authorization page is
 * <server>/oauth/authorize?response_type=code&client_id=..&redirect_uri=..&state=.., which the app
 * builds itself. Client id and secret may be null.
 */
public class OAuthClient {

    private final URL mServerUrl;
    private final String mClientId;
    private final String mClientSecret;
    private PelladexHttpConfig mHttpConfig;
    private Log mLog;
    private Rest mRest;

    public OAuthClient(URL serverUrl, String clientId, String clientSecret) {
        mServerUrl = serverUrl;
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public void setHttpConfig(PelladexHttpConfig config) {
        mHttpConfig = config;
    }

    public void setLog(Log log) {
        mLog = log;
    }

    public void init() {
        mRest = new Rest(mServerUrl, mHttpConfig, mLog, null);
    }

    /** Exchanges the authorization code; a bad code gives AUTH_OAUTH_TOKEN_CODE_INVALID. */
    public OAuthTokens retrieveTokens(String authCode) throws PelladexException {
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", authCode != null ? authCode : "");
        if (mClientId != null) {
            form.add("client_id", mClientId);
        }
        JSONObject json = rest().postOAuthForm("oauth/token", form.build(), mClientId, mClientSecret,
                PelladexApiCode.AUTH_OAUTH_TOKEN_CODE_INVALID);
        OAuthTokens tokens = new OAuthTokens();
        tokens.accessToken = json.optString("access_token");
        tokens.refreshToken = json.optString("refresh_token");
        return tokens;
    }

    /** Makes the server forget both tokens (either may be null). */
    public void revokeTokens(String accessToken, String refreshToken) throws PelladexException {
        revoke(accessToken, "access_token");
        revoke(refreshToken, "refresh_token");
    }

    private void revoke(String token, String hint) throws PelladexException {
        if (token == null) {
            return;
        }
        FormBody form = new FormBody.Builder().add("token", token).add("token_type_hint", hint).build();
        rest().postOAuthForm("oauth/revoke", form, mClientId, mClientSecret, PelladexApiCode.AUTH_UNKNOWN_ERROR);
    }

    private Rest rest() {
        if (mRest == null) {
            init();
        }
        return mRest;
    }
}
