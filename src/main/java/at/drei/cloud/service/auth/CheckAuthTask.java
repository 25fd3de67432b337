/*
 * Checks on a background thread that the SDK client's session is still accepted and, on success,
 * saves the client's current access and refresh tokens back into the application. doInBackground
 * turns the outcome into a response holding SUCCESS or a code derived from the SDK exception.
 * onPostExecute passes it to the optional callback on the main thread.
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

public class CheckAuthTask extends AsyncTask<Void, Void, DreiCloudResponse> {


    // Constants

    private static final String LOG_TAG = CheckAuthTask.class.getSimpleName();


    // Callback

    public interface Callback {

        void onSuccess();

        void onFailure(DreiCloudResponseCode code);
    }


    // Variables

    private final DreiCloudApplication mApplication;

    private Callback mCallback;


    // Constructor

    public CheckAuthTask(DreiCloudApplication application) {
        mApplication = application;
    }


    // Set callback

    public void setCallback(Callback callback) {
        mCallback = callback;
    }


    // Async task

    @Override
    protected DreiCloudResponse doInBackground(Void... params) {
        try {
            Log.d(LOG_TAG, "Executing auth check ...");

            PelladexClient pelladexClient = mApplication.getPelladexClient();
            // An invalid auth throws PelladexException, which is mapped to a failure code below.
            pelladexClient.checkAuthValid();

            // The tokens are read from the client after validation and replace the stored token
            // data.
            TokenData tokenData = new TokenData();
            tokenData.setAccessToken(pelladexClient.getAuth().getAccessToken());
            tokenData.setRefreshToken(pelladexClient.getAuth().getRefreshToken());
            mApplication.storeTokenData(tokenData);

            Log.d(LOG_TAG, "Auth check was successful.");

            return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);

        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);

            Log.e(LOG_TAG, "Auth check failed: Error " + code.name() + ".");

            // Only PelladexException is turned into a response; other exceptions are not caught.
            return new DreiCloudResponse(code);
        }
    }

    @Override
    protected void onPostExecute(DreiCloudResponse result) {
        // With no callback the result is dropped. A cancelled task never reaches this method,
        // because AsyncTask calls onCancelled instead.
        if (mCallback == null) {
            return;
        }

        // wasSuccessful picks the branch; on failure the code chosen in doInBackground is
        // forwarded.
        if (result.wasSuccessful()) {
            mCallback.onSuccess();
        } else {
            mCallback.onFailure(result.getCode());
        }
    }
}
