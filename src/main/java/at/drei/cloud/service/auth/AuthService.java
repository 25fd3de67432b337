/*
 * Runs the four auth operations (server version check, login, logout, auth check) as background
 * tasks inside a bound Android service, so they can finish after the screen that started them is
 * gone. Each start method builds a new task, gives it an anonymous callback that clears the task
 * field and forwards the result through a notify method, then executes it. A notify method
 * delivers to the single registered Callback or, when none is set, holds the result in a
 * per-operation field; setCallback replays every held result, so a listener that registers again
 * still learns the outcome.
 */
package at.drei.cloud.service.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponseCode;

public class AuthService extends Service {


    // Constants

    private static final long CHECK_AUTH_INTERVAL = 300000;


    // Callback

    public interface Callback {

        /**
         * Receives SUCCESS or the task's failure code, either when the task completes or later
         * from setCallback if the result was held.
         */
        public void onServerDataFetched(DreiCloudResponseCode code);

        public void onLoginCompleted(DreiCloudResponseCode code);

        public void onLogoutCompleted(DreiCloudResponseCode code);

        public void onAuthChecked(DreiCloudResponseCode code);
    }


    // Binder

    public class Binder extends android.os.Binder {

        /**
         * A client bound in the same process uses this to reach the service instance directly,
         * since onBind returns this local Binder.
         */
        public AuthService getService() {
            return AuthService.this;
        }
    }


    // Variables

    private final IBinder mBinder = new Binder();

    /**
     * Set in onCreate and handed to every task, which reach the SDK client and token storage
     * through it.
     */
    private DreiCloudApplication mApplication;

    /**
     * The one listener. While it is null, results are held in the mLast fields instead of being
     * delivered.
     */
    private Callback mCallback;

    /**
     * Result held while no callback was registered; null means nothing is pending. The same rule
     * holds for the three fields below.
     */
    private DreiCloudResponseCode mLastServerDataFetchResult;

    private DreiCloudResponseCode mLastLoginResult;

    private DreiCloudResponseCode mLastLogoutResult;

    private DreiCloudResponseCode mLastAuthCheckResult;

    /**
     * Running task or null. The callbacks and cancel methods null it, so a finished or cancelled
     * task is not cancelled a second time.
     */
    private CheckServerVersionTask mCheckServerVersionTask;

    private LoginTask mLoginTask;

    private LogoutTask mLogoutTask;

    private CheckAuthTask mCheckAuthTask;

    /**
     * Wall-clock time of the last started auth check; starting at 0 means the first non-forced
     * call always runs.
     */
    private long mCheckAuthTime = 0;


    // Creation

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (DreiCloudApplication) getApplication();
    }

    @Override
    public void onDestroy() {
        // Cancelling here makes AsyncTask skip onPostExecute for these tasks, so their callbacks
        // do not report into a destroyed service.
        cancelCheckServerVersion();
        cancelCheckAuth();
        super.onDestroy();
    }


    // Android component lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    // Callbacks

    public void setCallback(Callback callback) {
        // Replay order is fixed: version check, login, logout, auth check. Each notify clears its
        // held field after delivery, so a result is replayed at most once. Passing null stores
        // null and replays nothing, because each notify just holds the code again.
        mCallback = callback;

        if (mLastServerDataFetchResult != null) {
            notifyServerDataFetched(mLastServerDataFetchResult);
        }

        if (mLastLoginResult != null) {
            notifyLoggedIn(mLastLoginResult);
        }

        if (mLastLogoutResult != null) {
            notifyLoggedOut(mLastLogoutResult);
        }

        if (mLastAuthCheckResult != null) {
            notifyAuthChecked(mLastAuthCheckResult);
        }
    }


    // Server data methods

    public void checkServerVersion() {
        // Cancels any running version check first, so only the newest request reports back.
        cancelCheckServerVersion();
        mCheckServerVersionTask = new CheckServerVersionTask(mApplication);
        mCheckServerVersionTask.setCallback(new CheckServerVersionTask.Callback() {

            @Override
            public void onSuccess() {
                // The field is cleared before notifying: a callback that starts a new check gets
                // its new task assigned, and this line cannot null it afterwards.
                mCheckServerVersionTask = null;
                notifyServerDataFetched(DreiCloudResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(DreiCloudResponseCode code) {
                mCheckServerVersionTask = null;
                notifyServerDataFetched(code);
            }
        });

        mCheckServerVersionTask.execute();
    }

    public void cancelCheckServerVersion() {
        if (mCheckServerVersionTask != null) {
            mCheckServerVersionTask.cancel(true);
            mCheckServerVersionTask = null;
        }
    }


    // Auth methods

    public void login(String authCode) {
        // A previous login still in flight is cancelled, so only the latest auth code produces a
        // result.
        cancelLogin();
        mLoginTask = new LoginTask(mApplication);
        mLoginTask.setCallback(new LoginTask.Callback() {

            @Override
            public void onSuccess() {
                mLoginTask = null;
                notifyLoggedIn(DreiCloudResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(DreiCloudResponseCode code) {
                mLoginTask = null;
                notifyLoggedIn(code);
            }
        });

        // The auth code reaches LoginTask.doInBackground as params[0].
        mLoginTask.execute(authCode);
    }

    public void cancelLogin() {
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    public void logout() {
        mLogoutTask = new LogoutTask(mApplication);
        mLogoutTask.setCallback(new LogoutTask.Callback() {

            @Override
            public void onSuccess() {
                mLogoutTask = null;
                notifyLoggedOut(DreiCloudResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(DreiCloudResponseCode code) {
                mLogoutTask = null;
                notifyLoggedOut(code);
            }
        });

        mLogoutTask.execute();
    }

    public void cancelLogout() {
        if (mLogoutTask != null) {
            mLogoutTask.cancel(true);
            mLogoutTask = null;
        }
    }

    public void checkAuth(boolean force) {
        // Example: with mCheckAuthTime at 1,000,000, a non-forced call at 1,200,000 is skipped
        // because 1,300,000 is greater, while one at 1,300,000 runs. A skipped call produces no
        // callback at all.
        if (force || mCheckAuthTime + CHECK_AUTH_INTERVAL <= System.currentTimeMillis()) {
            // The time is stamped when the check starts, not when it succeeds, so a failed check
            // also delays the next non-forced one by five minutes.
            mCheckAuthTime = System.currentTimeMillis();

            cancelCheckAuth();
            mCheckAuthTask = new CheckAuthTask(mApplication);
            mCheckAuthTask.setCallback(new CheckAuthTask.Callback() {

                @Override
                public void onSuccess() {
                    mCheckAuthTask = null;
                    notifyAuthChecked(DreiCloudResponseCode.SUCCESS);
                }

                @Override
                public void onFailure(DreiCloudResponseCode code) {
                    mCheckAuthTask = null;
                    notifyAuthChecked(code);
                }
            });

            mCheckAuthTask.execute();
        }
    }

    public void cancelCheckAuth() {
        if (mCheckAuthTask != null) {
            mCheckAuthTask.cancel(true);
            mCheckAuthTask = null;
        }
    }


    // Notify

    private void notifyServerDataFetched(DreiCloudResponseCode code) {
        // If several results arrive while no callback is set, each overwrites the last, so only
        // the latest outcome per operation is kept.
        if (mCallback != null) {
            mCallback.onServerDataFetched(code);
            mLastServerDataFetchResult = null;
        } else {
            mLastServerDataFetchResult = code;
        }
    }

    private void notifyLoggedIn(DreiCloudResponseCode code) {
        if (mCallback != null) {
            mCallback.onLoginCompleted(code);
            mLastLoginResult = null;
        } else {
            mLastLoginResult = code;
        }
    }

    private void notifyLoggedOut(DreiCloudResponseCode code) {
        if (mCallback != null) {
            mCallback.onLogoutCompleted(code);
            mLastLogoutResult = null;
        } else {
            mLastLogoutResult = code;
        }
    }

    private void notifyAuthChecked(DreiCloudResponseCode code) {
        if (mCallback != null) {
            mCallback.onAuthChecked(code);
            mLastAuthCheckResult = null;
        } else {
            mLastAuthCheckResult = code;
        }
    }
}
