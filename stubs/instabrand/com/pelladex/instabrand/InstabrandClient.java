// Stand-in for com.pelladex.instabrand.InstabrandClient of the branding client: reads the branding of the stand-in server.
package com.pelladex.instabrand;

import com.pelladex.instabrand.error.InstabrandApiCode;
import com.pelladex.instabrand.error.InstabrandApiException;
import com.pelladex.instabrand.error.InstabrandException;
import com.pelladex.instabrand.error.InstabrandInvalidException;
import com.pelladex.instabrand.error.InstabrandNetIOException;
import com.pelladex.instabrand.error.InstabrandNetIOInterruptedException;
import com.pelladex.instabrand.error.InstabrandNetInsecureException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to <server>/branding/api/v1/public/branding; needs no sign-in. Error answers name their
 * InstabrandApiCode in the field errorCode.
 */
public class InstabrandClient {

    private static final String LOG_TAG = "Instabrand";

    private final HttpUrl mBaseUrl;
    private final OkHttpClient mHttp;
    private final Log mLog;

    private InstabrandClient(URL serverUrl, InstabrandHttpConfig config, Log log) {
        mBaseUrl = HttpUrl.get(serverUrl);
        mLog = log;
        InstabrandHttpConfig cfg = config != null ? config : new InstabrandHttpConfig();
        final String userAgent = cfg.getUserAgent();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(cfg.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(cfg.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(cfg.getWriteTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(cfg.isRetryEnabled());
        if (userAgent != null) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
                }
            });
        }
        mHttp = builder.build();
    }

    /** The version (a time stamp) of the server's current branding. */
    public long getBrandingVersion() throws InstabrandException {
        return json("branding/api/v1/public/branding/version").optLong("version");
    }

    public Branding getBranding() throws InstabrandException {
        return new Branding(this, json("branding/api/v1/public/branding"));
    }

    private JSONObject json(String path) throws InstabrandException {
        Response response = call(path);
        try {
            return new JSONObject(response.body().string());
        } catch (JSONException e) {
            throw new InstabrandInvalidException("Unreadable branding answer.", e);
        } catch (IOException e) {
            throw netError(e);
        } finally {
            response.close();
        }
    }

    /** Writes the answer's bytes to the file; the file is removed again on failure. */
    void download(String path, File target) throws InstabrandException, IOException {
        Response response = call(path);
        boolean done = false;
        try (OutputStream out = new FileOutputStream(target)) {
            InputStream in = response.body().byteStream();
            byte[] buf = new byte[16384];
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InstabrandNetIOInterruptedException("The download was interrupted.");
                }
                int n;
                try {
                    n = in.read(buf);
                } catch (IOException e) {
                    throw netError(e);
                }
                if (n == -1) {
                    break;
                }
                out.write(buf, 0, n);
            }
            done = true;
        } finally {
            response.close();
            if (!done) {
                target.delete();
            }
        }
    }

    private Response call(String path) throws InstabrandException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InstabrandNetIOInterruptedException("The thread was interrupted.");
        }
        Request request = new Request.Builder().url(mBaseUrl.newBuilder().addPathSegments(path).build()).build();
        Response response;
        try {
            response = mHttp.newCall(request).execute();
        } catch (IOException e) {
            throw netError(e);
        }
        if (mLog != null) {
            mLog.d(LOG_TAG, "GET " + request.url().encodedPath() + " -> " + response.code());
        }
        if (response.isSuccessful()) {
            return response;
        }
        InstabrandApiCode code = response.code() == 404 ? InstabrandApiCode.SERVER_BRANDING_NOT_FOUND
                : response.code() < 500 ? InstabrandApiCode.VALIDATION_UNKNOWN_ERROR
                : InstabrandApiCode.SERVER_UNKNOWN_ERROR;
        try {
            String name = new JSONObject(response.body().string()).optString("errorCode", "");
            for (InstabrandApiCode c : InstabrandApiCode.values()) {
                if (c.name().equals(name)) {
                    code = c;
                }
            }
        } catch (JSONException | IOException e) {
            // No error body: the status decides.
        } finally {
            response.close();
        }
        throw new InstabrandApiException(code);
    }

    private static InstabrandNetIOException netError(IOException e) {
        if (Thread.currentThread().isInterrupted()
                || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
            return new InstabrandNetIOInterruptedException("The transfer was interrupted.", e);
        }
        if (e instanceof SSLException) {
            return new InstabrandNetInsecureException("The connection is not secure.", e);
        }
        return new InstabrandNetIOException("Network error: " + e.getMessage(), e);
    }

    public static class Builder {

        private final URL mServerUrl;
        private InstabrandHttpConfig mHttpConfig;
        private Log mLog;

        public Builder(URL serverUrl) {
            mServerUrl = serverUrl;
        }

        public Builder httpConfig(InstabrandHttpConfig config) {
            mHttpConfig = config;
            return this;
        }

        public Builder log(Log log) {
            mLog = log;
            return this;
        }

        public InstabrandClient build() {
            return new InstabrandClient(mServerUrl, mHttpConfig, mLog);
        }
    }
}
