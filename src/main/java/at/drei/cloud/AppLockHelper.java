/*
 * Decides when the PIN lock screen must be shown. checkLockTimeOut compares the current time with
 * the last recorded use plus the configured timeout, and refreshLockTimeOut records that use. Both
 * share mAppLockActive: once the lock screen is started the recorded time stops moving until
 * setAppLockActive(false) is called, so refreshes stay frozen if nobody clears it. The two
 * fingerprint checks pass straight through to FingerprintManagerCompat.
 */
package at.drei.cloud;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import at.drei.cloud.ui.applock.AppLockActivity;

public class AppLockHelper {

    private static final String LOG_TAG = AppLockHelper.class.getSimpleName();

    /**
     * Milliseconds added to the configured timeout, so the lock fires only 300 ms after the
     * timeout has actually passed.
     */
    private static final int TOLERANCE = 300;


    private final DreiCloudApplication mApplication;

    private FingerprintManagerCompat mFingerprintManager;

    /**
     * True while the lock screen has been started and not yet cleared; it blocks updates of the
     * stored lock time.
     */
    private boolean mAppLockActive = false;


    public AppLockHelper(DreiCloudApplication application) {
        mApplication = application;
        mFingerprintManager = FingerprintManagerCompat.from(mApplication);
    }

    public void checkLockTimeOut(AppCompatActivity activity) {
        Log.d(LOG_TAG, "checkLockTimeOut: " + activity.getClass().getCanonicalName());

        String pinCode = mApplication.getSettings().getPinCode();
        // Without a stored PIN the app lock is off and nothing is checked.
        if (pinCode == null) {
            return;
        }

        long lockTime = mApplication.getStates().getLockTime();
        // The setting is taken as seconds and turned into milliseconds, e.g. 60 gives 60 * 1000 +
        // 300 = 60300 ms.
        long lockTimeOut = mApplication.getSettings().getPinCodeLockTimeout() * 1000+ TOLERANCE;
        long currentTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "lockTime=" + lockTime + " lockTimeOut=" + lockTimeOut + " time=" + currentTime);

        // Example: lockTime 10000 and lockTimeOut 60300 lock only when currentTime exceeds 70300;
        // equal times do not lock.
        if (currentTime > lockTime + lockTimeOut) {
            // Set before the lock screen starts, so refreshLockTimeOut no longer overwrites the
            // time of last use.
            mAppLockActive = true;

            Intent intent = new Intent(activity, AppLockActivity.class);
            intent.setAction("unlock");
            intent.putExtra("pin", pinCode);
            activity.startActivity(intent);
        }
    }

    public void refreshLockTimeOut(AppCompatActivity activity) {
        Log.d(LOG_TAG, "refreshTimeOut: " + activity.getClass().getCanonicalName());
        // While locked, the stored time keeps the moment of last use before the lock.
        if (mAppLockActive) {
            return;
        } else {
            long time = System.currentTimeMillis();
            Log.d(LOG_TAG, "lockTime=" + time);
            mApplication.getStates().setLockTime(time);
        }
    }

    public void setAppLockActive(boolean appLockActive) {
        mAppLockActive = appLockActive;
    }


    public boolean isFingerprintHardwareAvailable() {
        return mFingerprintManager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        return mFingerprintManager.hasEnrolledFingerprints();
    }

}
