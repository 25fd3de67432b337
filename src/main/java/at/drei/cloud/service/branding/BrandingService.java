package at.drei.cloud.service.branding;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.BrandingResponseCode;

/**
 * Runs at most one BrandingDownloadTask at a time and allows one download per UPDATE_INTERVAL
 * unless forced. Keeps the last result until a callback is registered to receive it.
 */
public class BrandingService extends Service implements BrandingDownloadTask.Callback {

    /**
     * Constants
     */

    private static final String LOG_TAG = BrandingService.class.getSimpleName();

    /**
     * 1000 * 60 * 15 = 900 000 ms.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 15; // 15 Minutes

    /**
     * Member
     */

    private final IBinder mBinder = new Binder();

    private DreiCloudApplication mApplication;
    private BrandingHelper mBrandingHelper;

    private Callback mCallback;

    private BrandingDownloadTask mDownloadTask;

    /**
     * Starts empty, so the first download always passes through the server change check.
     * Cancelling with no task is a no-op.
     */
    private String mCurrentServerUrl = "";

    private BrandingResponseCode mLastBrandingLoadResult;

    /**
     * Life cycle
     */

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = ((DreiCloudApplication) getApplication());
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;

        // Replays a result that arrived while no callback was set. Delivery clears it, so it is
        // replayed once. Passing null only keeps it stored.
        if (mLastBrandingLoadResult != null)
            if (mLastBrandingLoadResult == BrandingResponseCode.SUCCESS)
                notifyDownloadFinished();
            else
                notifyDownloadFailed(mLastBrandingLoadResult);
    }

    /**
     * Downloading
     */

    /**
     * Starts the branding download.
     * @param force Forces a branding download even if the update time isn't exceeded yet.
     */
    public void downloadBranding(boolean force) {
        // Check if the app has a build time branding
        if (mBrandingHelper.hasBuildTimeBranding()) {
            Log.d(LOG_TAG, "App has build time branding. Skipping branding download.");
            // Reported synchronously on the caller's thread, unlike task results, which are posted
            // to the main looper.
            notifyDownloadFinished();
            return;
        }

        // Check the update time
        long lastUpdate = mApplication.getStates().getBrandingUpdateTime();
        // Failures stamp the update time too, so a failed download also blocks retries for 15
        // minutes unless forced. Example: last update at 10:00 means skip until 10:15. No callback
        // is sent on a skip.
        if (!force && lastUpdate + UPDATE_INTERVAL > System.currentTimeMillis()) {
            Log.d(LOG_TAG, "Update time not exceeded. Skipping branding download.");
            return;
        }

        // Check the server url
        String serverUrl = mApplication.getServerUrl();
        if (!serverUrl.equals(mCurrentServerUrl)) {
            Log.d(LOG_TAG, "Canceling current branding download.");
            // Cancel current download to start a new one for the other server
            cancelDownloadBranding();
        }
        mCurrentServerUrl = serverUrl;

        // Check if the task is already running
        if (mDownloadTask != null) {
            Log.d(LOG_TAG, "Branding download is already running.");
            return;
        }

        // Start the download
        mDownloadTask = new BrandingDownloadTask(mApplication, this);
        // The task runs on its own plain thread, so onTaskFinished and onTaskFailed arrive off the
        // main thread.
        new Thread(mDownloadTask).start();
    }

    /**
     * Cancels the branding download.
     */
    public void cancelDownloadBranding() {
        if (mDownloadTask != null) {
            mDownloadTask.cancelTask();
        }
        mDownloadTask = null;
    }

    @Override
    public void onTaskFinished() {
        mDownloadTask = null;
        mApplication.getStates().setBrandingUpdateTime(System.currentTimeMillis());

        // Results are posted to the main looper so the callback and mLastBrandingLoadResult are
        // only touched on the main thread.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDownloadFinished();
            }
        });
    }

    @Override
    public void onTaskFailed(final BrandingResponseCode responseCode) {
        mDownloadTask = null;
        mApplication.getStates().setBrandingUpdateTime(System.currentTimeMillis());

        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDownloadFailed(responseCode);
            }
        });
    }

    /**
     * Notifications
     */

    /**
     * Notifies the callback interface that the download is finished.
     */
    private void notifyDownloadFinished() {
        // Without a callback the result is held for setCallback. A newer result replaces an older
        // undelivered one.
        if (mCallback != null) {
            mCallback.onBrandingDownloadFinished();
            mLastBrandingLoadResult = null;
        } else
            mLastBrandingLoadResult = BrandingResponseCode.SUCCESS;
    }

    /**
     * Notifies the callback interface that the download is failed.
     * @param responseCode ResponseCode instance.
     */
    private void notifyDownloadFailed(BrandingResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onBrandingDownloadFailed(responseCode);
            mLastBrandingLoadResult = null;
        } else
            mLastBrandingLoadResult = responseCode;
    }

    /**
     * Binder (Conforming with the local service pattern)
     */

    public class Binder extends android.os.Binder {

        public BrandingService getService() {
            return BrandingService.this;
        }
    }

    /**
     * Callback interface
     */

    public interface Callback {

        /**
         * Called when the download was finished.
         */
        void onBrandingDownloadFinished();

        /**
         * Called when the download was failed.
         */
        void onBrandingDownloadFailed(BrandingResponseCode responseCode);
    }
}
