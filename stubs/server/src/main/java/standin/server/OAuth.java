// Stand-in server: the plain OAuth sign-in stand-in (authorize redirect with a code, token, refresh, revoke).
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * There is no login page: GET /oauth/authorize answers at once with a redirect to redirect_uri
 * carrying a fresh code for the server's user. Client id and secret are neither required nor
 * checked. Refresh tokens stay valid until revoked; each refresh gives a new access token.
 */
final class OAuth {

    static final long ACCESS_TOKEN_LIFETIME_MS = 8L * 60 * 60 * 1000;
    private static final long CODE_LIFETIME_MS = 10L * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store mStore;

    OAuth(Store store) {
        mStore = store;
    }

    Object route(Req r) throws IOException, JSONException {
        if (r.is("GET", "/oauth/authorize")) {
            return authorize(r);
        }
        if (r.is("POST", "/oauth/token")) {
            return token(r.form());
        }
        if (r.is("POST", "/oauth/revoke")) {
            return revoke(r.form());
        }
        return null;
    }

    private Object authorize(Req r) throws JSONException {
        String redirectUri = r.q("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            throw ApiError.bad("AUTH_OAUTH_AUTHORIZATION_REQUEST_INVALID");
        }
        String state = r.q("state");
        StringBuilder location = new StringBuilder(redirectUri);
        location.append(redirectUri.indexOf('?') < 0 ? '?' : '&');
        if (!"code".equals(r.q("response_type"))) {
            location.append("error=unsupported_response_type");
        } else {
            String code = randomToken();
            JSONObject entry = new JSONObject();
            entry.put("userId", r.mUserId);
            entry.put("expiresAt", System.currentTimeMillis() + CODE_LIFETIME_MS);
            mStore.section("codes").put(code, entry);
            location.append("code=").append(code);
        }
        if (state != null) {
            location.append("&state=").append(encode(state));
        }
        return Res.redirect(location.toString());
    }

    /**
     * The token request's redirect_uri is ignored and a code does not record the redirect_uri it
     * was issued for, so any redirect_uri is accepted at exchange; RFC 6749 requires the server to
     * check that it matches the one in the authorization request whenever that request included
     * it.
     */
    private Object token(Map<String, String> form) throws JSONException {
        String grantType = form.get("grant_type");
        long userId;
        String refreshToken;
        if ("authorization_code".equals(grantType)) {
            JSONObject code = form.get("code") != null ? mStore.section("codes").optJSONObject(form.get("code")) : null;
            if (code == null || code.getLong("expiresAt") < System.currentTimeMillis()) {
                return oauthError("invalid_grant", "The authorization code is invalid.");
            }
            // A code is good for one exchange only.
            mStore.section("codes").remove(form.get("code"));
            userId = code.getLong("userId");
            refreshToken = randomToken();
            JSONObject refresh = new JSONObject();
            refresh.put("userId", userId);
            mStore.section("refreshTokens").put(refreshToken, refresh);
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = form.get("refresh_token");
            JSONObject refresh = refreshToken != null ? mStore.section("refreshTokens").optJSONObject(refreshToken) : null;
            if (refresh == null) {
                return oauthError("invalid_grant", "The refresh token is invalid.");
            }
            userId = refresh.getLong("userId");
        } else {
            return oauthError("unsupported_grant_type", "Grant type not supported.");
        }

        String accessToken = randomToken();
        JSONObject access = new JSONObject();
        access.put("userId", userId);
        access.put("expiresAt", System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS);
        access.put("refreshToken", refreshToken);
        mStore.section("accessTokens").put(accessToken, access);

        JSONObject body = new JSONObject();
        body.put("access_token", accessToken);
        body.put("refresh_token", refreshToken);
        body.put("token_type", "bearer");
        body.put("expires_in", ACCESS_TOKEN_LIFETIME_MS / 1000);
        return body;
    }

    /** Forgets the token; revoking a refresh token also ends the access tokens made from it. */
    private Object revoke(Map<String, String> form) throws JSONException {
        String token = form.get("token");
        if (token != null) {
            mStore.section("accessTokens").remove(token);
            if (mStore.section("refreshTokens").remove(token) != null) {
                for (String key : keys(mStore.section("accessTokens"))) {
                    JSONObject access = mStore.section("accessTokens").getJSONObject(key);
                    if (token.equals(access.optString("refreshToken"))) {
                        mStore.section("accessTokens").remove(key);
                    }
                }
            }
        }
        return Res.empty(200);
    }

    private static Res oauthError(String error, String description) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("error", error);
        body.put("error_description", description);
        return Res.json(400, body);
    }

    static List<String> keys(JSONObject map) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = map.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
