/*
 * A bound service that limits how often server config is fetched and passes each outcome to one
 * registered callback. fetchServerConfig starts a FetchServerConfigTask unless a fetch began
 * within the last 15 minutes or the caller asks to ignore that interval. Results go through
 * notifyServerConfigFetched. When no callback is registered, it keeps the latest result, and
 * setCallback delivers it later.
 */
package at.drei.cloud.service.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponseCode;

public class ServerConfigService extends Service {

    public interface Callback {

        void onServerConfigFetched(DreiCloudResponseCode code);
    }

    public class Binder extends android.os.Binder {

        public ServerConfigService getService() {
            return ServerConfigService.this;
        }
    }

    /**
     * 15 * 60 * 1000 = 900000 milliseconds.
     */
    private static final long FETCH_SERVER_CONFIG_INTERVAL = 15 * 60 * 1000;  // 15 minutes

    private final IBinder mBinder = new Binder();

    private DreiCloudApplication mApplication;
    private Callback mCallback;
    /**
     * Holds at most one undelivered result; a newer one overwrites an older one that was never
     * delivered.
     */
    private DreiCloudResponseCode mLastServerConfigFetchResult;

    /**
     * Starting at 0 lets the first call pass the interval check, since the current time is far
     * above 900000.
     */
    private long mFetchServerConfigTime = 0L;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (DreiCloudApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    public void setCallback(Callback callback) {
        mCallback = callback;
        // Replays a result that arrived while no callback was set. With a null callback the result
        // is simply stored again.
        if (mLastServerConfigFetchResult != null) {
            notifyServerConfigFetched(mLastServerConfigFetchResult);
        }
    }

    public void fetchServerConfig(boolean ignoreFetchInterval) {
        if (!ignoreFetchInterval) {
            // Example: a fetch started at T and a call at T + 600000 gives T + 900000 > T +
            // 600000, so the call returns without fetching.
            if ((mFetchServerConfigTime + FETCH_SERVER_CONFIG_INTERVAL) > System
                    .currentTimeMillis()) {
                return;
            }
        }

        // Update fetch time before fetching server config
        mFetchServerConfigTime = System.currentTimeMillis();

        FetchServerConfigTask task = new FetchServerConfigTask(mApplication);
        task.setCallback(new FetchServerConfigTask.Callback() {
            @Override
            public void onSuccess() {
                notifyServerConfigFetched(DreiCloudResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(DreiCloudResponseCode code) {
                notifyServerConfigFetched(code);
            }
        });
        task.execute();
    }

    /**
     * Clearing after delivery keeps a later setCallback from replaying a result that was already
     * handed over.
     */
    private void notifyServerConfigFetched(DreiCloudResponseCode code) {
        if (mCallback != null) {
            mCallback.onServerConfigFetched(code);
            mLastServerConfigFetchResult = null;
        } else {
            mLastServerConfigFetchResult = code;
        }
    }
}
