// Part of the stand-in for the file-storage SDK (com.pelladex.sdk): HTTP to the stand-in server with OkHttp, token refresh and error mapping.
package com.pelladex.sdk.internal;

import com.pelladex.sdk.Log;
import com.pelladex.sdk.PelladexAuth;
import com.pelladex.sdk.PelladexHttpConfig;
import com.pelladex.sdk.error.PelladexApiCode;
import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.error.PelladexNetInsecureException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every API call carries the bearer token. A 401 answer makes the client refresh its tokens once
 * and repeat the call; a refused refresh token gives AUTH_OAUTH_REFRESH_TOKEN_INVALID. Error
 * answers name their PelladexApiCode in the field errorCode.
 */
public final class Rest {

    private static final String LOG_TAG = "PelladexSDK";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final HttpUrl mBaseUrl;
    private final OkHttpClient mClient;
    private final Log mLog;
    private volatile PelladexAuth mAuth;

    public Rest(URL serverUrl, PelladexHttpConfig config, Log log, PelladexAuth auth) {
        mBaseUrl = HttpUrl.get(serverUrl);
        mLog = log;
        mAuth = auth;
        PelladexHttpConfig cfg = config != null ? config : new PelladexHttpConfig();
        final String userAgent = cfg.getUserAgent();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(cfg.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(cfg.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(cfg.getWriteTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(cfg.isRetryEnabled())
                .followRedirects(false);
        if (userAgent != null) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
                }
            });
        }
        mClient = builder.build();
    }

    public PelladexAuth getAuth() {
        return mAuth;
    }

    public HttpUrl.Builder url(String path) {
        return mBaseUrl.newBuilder().addPathSegments(path);
    }

    public HttpUrl baseUrl() {
        return mBaseUrl;
    }

    public static RequestBody body(JSONObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    // JSON calls with the bearer token

    public JSONObject getJson(HttpUrl url) throws PelladexException {
        return toObject(send(new Request.Builder().url(url), true));
    }

    public JSONArray getJsonArray(HttpUrl url) throws PelladexException {
        String text = text(send(new Request.Builder().url(url), true));
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw badAnswer(e);
        }
    }

    /** Sends a JSON body with POST, PUT or DELETE; returns the answer's JSON or null when empty. */
    public JSONObject sendJson(String method, HttpUrl url, JSONObject body) throws PelladexException {
        return toObject(send(new Request.Builder().url(url).method(method, body(body)), true));
    }

    public JSONObject delete(HttpUrl url) throws PelladexException {
        return toObject(send(new Request.Builder().url(url).delete(), true));
    }

    public byte[] getBytes(HttpUrl url) throws PelladexException {
        Response response = send(new Request.Builder().url(url), true);
        try {
            return response.body().bytes();
        } catch (IOException e) {
            throw netError(e);
        } finally {
            response.close();
        }
    }

    /**
     * Executes a request with the bearer token and returns the successful answer, which the
     * caller closes. With repeatable false (a streamed body) a 401 is not retried.
     */
    public Response send(Request.Builder builder, boolean repeatable) throws PelladexException {
        PelladexAuth auth = mAuth;
        if (auth == null || auth.getAccessToken() == null) {
            throw new PelladexApiException(PelladexApiCode.AUTH_UNAUTHORIZED, "No tokens to sign in with.");
        }
        Response response = execute(builder.header("Authorization", "Bearer " + auth.getAccessToken()).build());
        if (response.code() == 401 && repeatable) {
            response.close();
            refresh(auth);
            response = execute(builder.header("Authorization", "Bearer " + mAuth.getAccessToken()).build());
        }
        return checked(response);
    }

    // Calls without a token

    public JSONObject getPublicJson(HttpUrl url) throws PelladexException {
        return toObject(checked(execute(new Request.Builder().url(url).build())));
    }

    /**
     * Posts a form to an OAuth endpoint. An "invalid_grant" answer becomes invalidGrantCode.
     */
    public JSONObject postOAuthForm(String path, FormBody form, String clientId, String clientSecret,
                                    PelladexApiCode invalidGrantCode) throws PelladexException {
        Request.Builder builder = new Request.Builder().url(url(path).build()).post(form);
        if (clientId != null) {
            builder.header("Authorization", Credentials.basic(clientId, clientSecret != null ? clientSecret : ""));
        }
        Response response = execute(builder.build());
        String text = text(response);
        if (response.isSuccessful()) {
            return text.trim().isEmpty() ? new JSONObject() : parse(text);
        }
        String error = "";
        try {
            error = new JSONObject(text).optString("error", "");
        } catch (JSONException e) {
            // Not an OAuth error answer; handled below.
        }
        PelladexApiCode code;
        if (error.equals("invalid_grant")) {
            code = invalidGrantCode;
        } else if (error.equals("unsupported_grant_type")) {
            code = PelladexApiCode.AUTH_OAUTH_GRANT_TYPE_NOT_ALLOWED;
        } else if (error.equals("invalid_client")) {
            code = PelladexApiCode.AUTH_OAUTH_CLIENT_UNKNOWN;
        } else if (error.equals("invalid_request")) {
            code = PelladexApiCode.AUTH_OAUTH_TOKEN_REQUEST_INVALID;
        } else {
            code = PelladexApiCode.AUTH_UNKNOWN_ERROR;
        }
        throw new PelladexApiException(code, "OAuth request failed: " + error);
    }

    /** Swaps the refresh token for a new access token, unless another thread already did. */
    private synchronized void refresh(PelladexAuth used) throws PelladexException {
        if (mAuth != used) {
            return;
        }
        if (used.getRefreshToken() == null) {
            throw new PelladexApiException(PelladexApiCode.AUTH_UNAUTHORIZED, "The access token was refused.");
        }
        log("Refreshing the access token.");
        FormBody form = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", used.getRefreshToken())
                .build();
        JSONObject tokens = postOAuthForm("oauth/token", form, used.getClientId(), used.getClientSecret(),
                PelladexApiCode.AUTH_OAUTH_REFRESH_TOKEN_INVALID);
        String refreshToken = tokens.optString("refresh_token", used.getRefreshToken());
        mAuth = new PelladexAuth(used.getClientId(), used.getClientSecret(),
                tokens.optString("access_token"), refreshToken);
    }

    // Plumbing

    private Response execute(Request request) throws PelladexException {
        if (Thread.currentThread().isInterrupted()) {
            throw new PelladexNetIOInterruptedException("The thread was interrupted.");
        }
        try {
            Response response = mClient.newCall(request).execute();
            log(request.method() + " " + request.url().encodedPath() + " -> " + response.code());
            return response;
        } catch (IOException e) {
            throw netError(e);
        }
    }

    /** Maps an IOException to the interrupted, insecure or plain network error. */
    public static PelladexNetIOException netError(IOException e) {
        if (Thread.currentThread().isInterrupted()
                || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
            return new PelladexNetIOInterruptedException("The transfer was interrupted.", e);
        }
        if (e instanceof SSLException) {
            return new PelladexNetInsecureException("The connection is not secure: " + e.getMessage(), e);
        }
        return new PelladexNetIOException("Network error: " + e.getMessage(), e);
    }

    private static Response checked(Response response) throws PelladexException {
        if (response.isSuccessful()) {
            return response;
        }
        String text = text(response);
        String name = null;
        String message = null;
        try {
            JSONObject error = new JSONObject(text);
            name = Json.string(error, "errorCode");
            message = Json.string(error, "message");
        } catch (JSONException e) {
            // No JSON error body: the status decides.
        }
        PelladexApiCode code = null;
        if (name != null) {
            try {
                code = PelladexApiCode.valueOf(name);
            } catch (IllegalArgumentException e) {
                code = null;
            }
        }
        if (code == null) {
            code = byStatus(response.code());
        }
        throw new PelladexApiException(code, message != null ? message : "HTTP " + response.code());
    }

    private static PelladexApiCode byStatus(int status) {
        switch (status) {
            case 400: return PelladexApiCode.VALIDATION_UNKNOWN_ERROR;
            case 401: return PelladexApiCode.AUTH_UNAUTHORIZED;
            case 403: return PelladexApiCode.PERMISSION_UNKNOWN_ERROR;
            case 404: return PelladexApiCode.API_NOT_FOUND;
            case 412: return PelladexApiCode.PRECONDITION_UNKNOWN_ERROR;
            default: return PelladexApiCode.SERVER_UNKNOWN_ERROR;
        }
    }

    private static String text(Response response) throws PelladexException {
        try {
            return response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            throw netError(e);
        } finally {
            response.close();
        }
    }

    private static JSONObject toObject(Response response) throws PelladexException {
        String text = text(response);
        return text.trim().isEmpty() ? null : parse(text);
    }

    private static JSONObject parse(String text) throws PelladexException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw badAnswer(e);
        }
    }

    private static PelladexException badAnswer(Exception e) {
        return new PelladexApiException(PelladexApiCode.SERVER_UNKNOWN_ERROR, "Unreadable answer: " + e.getMessage());
    }

    public void log(String message) {
        if (mLog != null) {
            mLog.d(LOG_TAG, message);
        }
    }
}
