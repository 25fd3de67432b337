package at.drei.cloud.ui.applock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.DreiCloudApplication;

/**
 * An abstract class for reusing the locking mechanism.
 * <p/>
 * In {@link #onStart()} the activity lets the app lock helper check whether the lock
 * timed out, and in {@link #onPause()} it lets the helper refresh the lock timeout.
 */
public abstract class AppLockSecuredActivity extends AppCompatActivity {

    /**
     * The Application instance
     */
    private DreiCloudApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (DreiCloudApplication) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the background is checked against the timeout.
        mApplication.getAppLockHelper().checkLockTimeOut(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshed on every pause, so the timeout counts from when the activity leaves the
        // foreground.
        mApplication.getAppLockHelper().refreshLockTimeOut(this);
    }
}
