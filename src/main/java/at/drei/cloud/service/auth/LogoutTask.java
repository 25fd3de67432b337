/*
 * Signs the user out in a fixed order split across two threads. onPreExecute, on the main thread,
 * copies the token data and then deletes user, encryption and token data, so code that runs after
 * execute() returns already finds them removed. doInBackground then notifies the system documents
 * UI, asks six background services to cancel and waits for them, revokes the copied tokens on the
 * server, resets two stored times, and requests removal of node data and cached files. Failures to
 * stop services or revoke tokens are only logged.
 */
package at.drei.cloud.service.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.TokenData;
import at.drei.cloud.provider.DocumentsProviderHelper;
import at.drei.cloud.service.DreiCloudResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.service.download.CacheService;
import at.drei.cloud.service.download.DownloadService;
import at.drei.cloud.service.download.ImageDownloadService;
import at.drei.cloud.service.download.ThumbnailService;
import at.drei.cloud.service.node.NodeSyncService;
import at.drei.cloud.service.upload.CameraUploadService;
import at.drei.cloud.service.upload.UploadService;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.oauth.OAuthClient;

public class LogoutTask extends AsyncTask<Void, Void, DreiCloudResponse> {


    // Constants

    private static final String LOG_TAG = LogoutTask.class.getSimpleName();


    // Callback

    public interface Callback {

        void onSuccess();

        void onFailure(DreiCloudResponseCode code);
    }


    // Variables

    private final DreiCloudApplication mApplication;

    /**
     * Taken on the thread that builds the task.
     */
    private final OAuthClient mOAuthClient;

    private Callback mCallback;

    /**
     * Null when no token data was stored, which makes revokeTokens return without a server call.
     */
    private TokenData mTokenData;


    // Constructor

    public LogoutTask(DreiCloudApplication application) {
        mApplication = application;
        mOAuthClient = mApplication.getOAuthClient();
    }


    // Set callback

    public void setCallback(Callback callback) {
        mCallback = callback;
    }


    // Async task

    @Override
    protected void onPreExecute() {
        //Backup token data to revoke tokens async
        mTokenData = mApplication.getTokenData();

        //Remove auth data locally
        removeUserData();
    }

    @Override
    protected DreiCloudResponse doInBackground(Void... params) {
        //Notify system files UI
        DocumentsProviderHelper.notifyRootChange(mApplication);

        //Stop all services and await stop
        stopServices();

        //Logout server-side
        revokeTokens();

        //Clear states
        clearStates();

        //Remove node data and files
        removeNodeData();
        removeFiles();

        // Every path returns SUCCESS, because no step above reports an error; the callback's
        // onFailure is not reached by this task.
        return new DreiCloudResponse(DreiCloudResponseCode.SUCCESS);
    }

    @Override
    protected void onPostExecute(DreiCloudResponse result) {
        if (mCallback == null) {
            return;
        }

        if (result.wasSuccessful()) {
            mCallback.onSuccess();
        } else {
            mCallback.onFailure(result.getCode());
        }
    }


    // Methods

    private void removeUserData() {
        // Removal order is user data, encryption data, then token data.
        mApplication.removeUserData();
        mApplication.removeEncryptionData();
        mApplication.removeTokenData();
    }

    private void stopServices() {
        Log.d(LOG_TAG, "Stopping services.");

        // Each service receives the cancel action through startService. This only sends the
        // request; the loop below checks whether the services actually stopped.
        Intent nSyncService = new Intent(mApplication, NodeSyncService.class);
        nSyncService.setAction("at.drei.cloud.action.CANCEL");
        mApplication.startService(nSyncService);

        Intent thumbnailService = new Intent(mApplication, ThumbnailService.class);
        thumbnailService.setAction("at.drei.cloud.action.CANCEL");
        mApplication.startService(thumbnailService);

        Intent downloadService = new Intent(mApplication, DownloadService.class);
        downloadService.setAction("at.drei.cloud.action.CANCEL");
        mApplication.startService(downloadService);

        Intent imgDownloadService = new Intent(mApplication, ImageDownloadService.class);
        imgDownloadService.setAction("at.drei.cloud.action.CANCEL");
        mApplication.startService(imgDownloadService);

        Intent uploadService = new Intent(mApplication, UploadService.class);
        uploadService.setAction("at.drei.cloud.action.CANCEL");
        mApplication.startService(uploadService);

        Intent cameraUploadService = new Intent(mApplication, CameraUploadService.class);
        cameraUploadService.setAction("at.drei.cloud.action.CANCEL");
        mApplication.startService(cameraUploadService);

        // Wait for success or max. 10 seconds
        boolean stopSuccess = false;
        // Polls about once per second for up to 10000 ms. Example: if the last service stops 2.5 s
        // after the requests, the check at about 3 s sees it and the loop ends.
        long waitUntil = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < waitUntil) {
            boolean allStopped = !NodeSyncService.isRunning()
                    && !ThumbnailService.isRunning()
                    && !DownloadService.isRunning()
                    && !ImageDownloadService.isRunning()
                    && !UploadService.isRunning()
                    && !CameraUploadService.isRunning();

            if (allStopped) {
                stopSuccess = true;
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException inEx) {
                // An interrupt ends the wait early and is logged as a failed stop.
                stopSuccess = false;
                break;
            }
        }
        // The logout continues either way; the stop outcome only decides the log message.
        if (stopSuccess) {
            Log.d(LOG_TAG, "Services stopped.");
        } else {
            Log.d(LOG_TAG, "Could not await service stop.");
        }
    }

    private void revokeTokens() {
        // Nobody was signed in (a server change from app restrictions logs out anyway).
        if (mTokenData == null) {
            return;
        }

        try {
            // The copied tokens are used, since the stored ones were already deleted. A revoke
            // failure is logged and swallowed, so logout still reports SUCCESS.
            mOAuthClient.revokeTokens(mTokenData.getAccessToken(),
                    mTokenData.getRefreshToken());

        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);

            Log.e(LOG_TAG, "Could not revoke OAuth tokens. (Error: " + code.name() + ")");
        }
    }

    private void clearStates() {
        // Both times are reset, so the next sign-in starts with no remembered branding update or
        // node sync time.
        mApplication.getStates().resetBrandingUpdateTime();
        mApplication.getStates().resetNodeSyncTime();
    }

    private void removeNodeData() {
        mApplication.removeNodeData();
    }

    private void removeFiles() {
        // Deletion is handed to CacheService with the DELETE_ALL action; this method returns once
        // the request is sent, not when the files are gone.
        Intent intent = new Intent(mApplication, CacheService.class);
        intent.setAction("at.drei.cloud.action.DELETE_ALL");
        mApplication.startService(intent);
    }
}
