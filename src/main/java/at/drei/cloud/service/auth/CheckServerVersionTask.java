/*
 * Checks on a background thread whether the configured server can be used. The outcome is
 * SERVER_NOT_COMPATIBLE for one reported server type, a mapped code when the SDK throws, and
 * SUCCESS otherwise. onPostExecute passes it to the optional callback on the main thread.
 * AuthService starts one check at a time and cancels the previous one.
 */
package at.drei.cloud.service.auth;

import android.os.AsyncTask;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.error.PelladexException;

/**
 * Reports SUCCESS unless the server fails to respond or identifies itself as PELLADEX Cloud.
 */
public class CheckServerVersionTask extends AsyncTask<Void, Void, DreiCloudResponse> {


    // Callback

    public interface Callback {

        void onSuccess();

        void onFailure(DreiCloudResponseCode code);
    }


    // Variables

    private final DreiCloudApplication mApplication;

    private Callback mCallback;


    // Constructor

    public CheckServerVersionTask(DreiCloudApplication application) {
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
            // The returned client is not used here; isPelladexCloud fetches it again.
            mApplication.getPelladexClient();

            if (isPelladexCloud()) {
                // A server reporting PELLADEX Cloud is rejected with SERVER_NOT_COMPATIBLE rather
                // than an error from the SDK.
                return new DreiCloudResponse(DreiCloudResponseCode.SERVER_NOT_COMPATIBLE);
            }

            return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);

        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // The exception is mapped to a response code and returned, so an SDK error reaches the
            // callback's onFailure and is not rethrown.
            return new DreiCloudResponse(code);
        }
    }

    /**
     * A null answer counts as false, so a server that does not report its type is treated as
     * compatible.
     */
    private boolean isPelladexCloud() throws PelladexException {
        Boolean isPelladexCloud = mApplication.getPelladexClient().server().isPelladexCloud();
        if (isPelladexCloud != null && isPelladexCloud) {
            return true;
        }
        return false;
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
