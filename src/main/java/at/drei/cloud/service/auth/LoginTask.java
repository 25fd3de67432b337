/*
 * Exchanges an OAuth authorization code for tokens on a background thread, stores them, rebuilds
 * the SDK client and checks the new session with the server. The steps run in that order inside
 * one try block, so the first SDK exception skips the rest and becomes the failure code; tokens
 * stored before a failed validation stay stored. onPostExecute passes the result to the optional
 * callback on the main thread.
 */
package at.drei.cloud.service.auth;

import android.os.AsyncTask;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.TokenData;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.oauth.OAuthClient;
import com.pelladex.sdk.internal.oauth.OAuthTokens;

public class LoginTask extends AsyncTask<String, Void, DreiCloudResponse> {


    // Constants

    private static final String LOG_TAG = LoginTask.class.getSimpleName();


    // Callback

    public interface Callback {

        void onSuccess();

        void onFailure(DreiCloudResponseCode code);
    }


    // Variables

    private final DreiCloudApplication mApplication;

    private final OAuthClient mOAuthClient;

    private Callback mCallback;


    // Constructor

    public LoginTask(DreiCloudApplication application) {
        mApplication = application;
        // The OAuth client is taken on the thread that builds the task, not in the background.
        mOAuthClient = mApplication.getOAuthClient();
    }


    // Set callback

    public void setCallback(Callback callback) {
        mCallback = callback;
    }


    // Async task

    @Override
    protected DreiCloudResponse doInBackground(String... params) {
        // One argument is expected; AuthService.login passes the auth code as the only parameter.
        String authCode = params[0];

        try {
            Log.d(LOG_TAG, "Executing OAuth login ...");

            OAuthTokens tokens = mOAuthClient.retrieveTokens(authCode);

            TokenData tokenData = new TokenData();
            tokenData.setAccessToken(tokens.accessToken);
            tokenData.setRefreshToken(tokens.refreshToken);
            mApplication.storeTokenData(tokenData);

            // The client is rebuilt after the new tokens are stored, and the rebuilt instance is
            // the one validated below.
            PelladexClient pelladexClient = mApplication.recreatePelladexClient();
            // This validates the new tokens against the server; any PelladexException becomes the
            // failure code.
            pelladexClient.checkAuthValid();

            Log.d(LOG_TAG, "OAuth login was successful.");

            return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);

        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);

            Log.e(LOG_TAG, "OAuth login failed: Error " + code.name() + ".");

            return new DreiCloudResponse(code);
        }
    }

    @Override
    protected void onPostExecute(DreiCloudResponse result) {
        // With no callback the result is dropped.
        if (mCallback == null) {
            return;
        }

        if (result.wasSuccessful()) {
            mCallback.onSuccess();
        } else {
            mCallback.onFailure(result.getCode());
        }
    }
}
