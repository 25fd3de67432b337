package at.drei.cloud.ui.applock;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.auth.AuthServiceAdapter;
import at.drei.cloud.ui.DecisionDialogFragment;
import at.drei.cloud.ui.ErrorDialogFragment;
import at.drei.cloud.ui.auth.StartActivity;
import at.drei.cloud.util.UiUtils;

import com.google.android.material.snackbar.Snackbar;

/**
 * This class defines an Activity that requires a user to enter the app lock PIN
 * before returning to the currently open Activity.
 * <p>
 * This class realizes a user interface allowing user to login with their pin or via fingerprint.
 * <p>
 * This Activity EXPECTS an Intent with an Action!
 * <p>
 * Possible Actions:
 * <ul>
 * <li>{@link #ACTION_ACTIVATE_PIN} for activation the Applock with a pin</li>
 * <li>{@link #ACTION_CHANGE_PIN} for changing the pin of the app lock</li>
 * <li>{@link #ACTION_DEACTIVATE_PIN} for deactivating application lock with pin</li>
 * <li>{@link #ACTION_UNLOCK} for unlocking the app</li>
 * </ul>
 * <p>
 * Activity will return RESULT_OK if action was successful.
 * In addition the activity will send the new PIN for the actions {@link #ACTION_ACTIVATE_PIN} and
 * {@link #ACTION_CHANGE_PIN} in the result intent.
 */
public class AppLockActivity extends AppCompatActivity
        implements AuthServiceAdapter.Listener,
        FingerprintHelper.FingerprintAuthenticationListener,
        DecisionDialogFragment.DecisionDialogListener,
        ErrorDialogFragment.ErrorDialogListener {


    /**
     * The Action which activates the app lock with a pin
     */
    public static final String ACTION_ACTIVATE_PIN = "activate_pin";

    /**
     * The Action which changes the pin of the app lock
     */
    public static final String ACTION_CHANGE_PIN = "change_pin";

    /**
     * The Action which deactivates the app lock with a pin
     */
    public static final String ACTION_DEACTIVATE_PIN = "deactivate_pin";

    /**
     * The Action which handles the unlock process of the app.
     */
    public static final String ACTION_UNLOCK = "unlock";

    /**
     * The intent extra key for the pin
     */
    public static final String EXTRA_PIN = "pin";


    /**
     * Tag for the fragment which displays the fingerprint authentication dialog
     */
    private static final String FRAGMENT_TAG_FINGERPRINT = "fingerprint_fragment";

    /**
     * Tag for the fragment which displays an error message during fingerprint unlock.
     */
    private static final String FRAGMENT_TAG_FINGERPRINT_ERROR = "fingerprint_error_fragment";

    /**
     * Tag for the fragment which displays the interface to enter the pin.
     */
    private static final String FRAGMENT_TAG_PIN_CODE = "pin_code_fragment";

    /**
     * Tag for the fragment which displays an error message during application unlock.
     */
    private static final String FRAGMENT_TAG_PIN_CODE_ERROR = "pin_code_error_fragment";

    /**
     * Tag for the fragment which asks for a confirmation for the reset of the pin code.
     */
    private static final String FRAGMENT_TAG_PIN_CODE_RESET = "pin_code_reset_fragment";

    /**
     * The maximum number of fingerprint scans the user has
     */
    private static final int MAX_FINGERPRINT_SCANS = 5;


    /**
     * State key for the number of fingerprint scans
     */
    private static final String STATE_FINGERPRINT_SCANS = "fingerprint_scans";


    /**
     * The CoordinatorLayout
     */
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * The ToolBar
     */
    private Toolbar mToolbar;


    /**
     * The Application instance
     */
    private DreiCloudApplication mApplication;

    /**
     * The FingerprintHelper
     */
    private FingerprintHelper mFingerprintHelper;

    /**
     * The BrandingHelper
     */
    private BrandingHelper mBrandingHelper;

    /**
     * The AuthService Adapter
     */
    private AuthServiceAdapter mAuthService;


    /**
     * The Action of this activity used for defining the functionality of this Activity.
     * Definition of possible Actions in {@link AppLockActivity}
     */
    private String mAction;

    /**
     * The pin factor for action: Change, Deactivate, Activate App Lock
     */
    private String mPin;


    /**
     * Number of fingerprint scans
     */
    private int mFingerprintScans = 0;


    /**
     * Requires an intent action, since mAction.equals(...) is called with no null check. The
     * fingerprint helper is created only for ACTION_UNLOCK; every other action leaves it null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (DreiCloudApplication) getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
        mAuthService = new AuthServiceAdapter(mApplication);

        // Get Intent Information
        Intent intent = getIntent();
        mAction = intent.getAction();
        mPin = intent.getStringExtra(EXTRA_PIN);

        // Fingerprint
        if (mAction.equals(ACTION_UNLOCK)) {
            // These are the same conditions that decide below whether the fingerprint fragment is
            // shown, so the helper exists whenever that fragment asks for it.
            if (mApplication.getAppLockHelper().isFingerprintHardwareAvailable()
                    && mApplication.getSettings().isFingerprintUnlockEnabled()) {
                mFingerprintHelper = new FingerprintHelper(this);
            }
        }


        // Status Bar
        setStatusBarColor();


        // The layout must be set before the views are looked up and the toolbar is installed as
        // the action bar.
        setContentView(R.layout.activity_app_lock);


        // Find Views
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.container_coordinator);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        initActionBar();


        // Show fragment
        if (savedInstanceState == null) {
            // Runs only on first creation. After recreation the fragment manager restores the
            // previous fragment, and adding another one would replace it and reset the user's
            // screen.
            if (mAction.equals(ACTION_UNLOCK)
                    && mApplication.getAppLockHelper().isFingerprintHardwareAvailable()
                    && mApplication.getSettings().isFingerprintUnlockEnabled()) {
                showFingerprintFragment(false);
            } else {
                showPinCodeFragment(false);
            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The auth listener is attached only while resumed, so callbacks never reach a paused
        // activity.
        mAuthService.setListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the attempt count after recreation (for example, rotation). It falls back to 0
        // if the key is missing.
        mFingerprintScans = state.getInt(STATE_FINGERPRINT_SCANS, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(STATE_FINGERPRINT_SCANS, mFingerprintScans);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuthService.setListener(null);
    }

    /**
     * For ACTION_UNLOCK, back is swallowed unless the pin code fragment was pushed over the
     * fingerprint fragment. The lock screen therefore cannot be left with back; back only returns
     * to fingerprint. Other actions use the default behaviour.
     */
    @Override
    public void onBackPressed() {
        // Pin Code Fragment is shown, allow switching between pin code and fingerprint unlock
        if (isPinCodeFragmentShown() && isFingerprintFragmentPresent()) {
            super.onBackPressed();
            updateActionBar();
        }

        // Back stack is not used by any other actions except unlock
        else if (!mAction.equals(ACTION_UNLOCK)) {
            super.onBackPressed();
        }
    }

    /**
     * Every finish, including leaving via back or up, stores the lock time and clears the active
     * flag before the activity closes.
     */
    @Override
    public void finish() {
        mApplication.getStates().setLockTime(System.currentTimeMillis());
        mApplication.getAppLockHelper().setAppLockActive(false);
        super.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_app_lock_action, menu);
        // "Enter PIN code" is offered only while the fingerprint fragment is visible.
        menu.findItem(R.id.action_enter_pin_code).setVisible(isFingerprintFragmentShown());
        UiUtils.setToolbarMenuIconColor(menu, mBrandingHelper.getToolBarIconTextColor());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops back to the fingerprint fragment when the pin code fragment was pushed over
                // it. Otherwise it navigates to the parent activity. After a pop, the up arrow and
                // menu are refreshed.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    updateActionBar();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;

            case R.id.action_enter_pin_code:
                // Pushed onto the back stack so back and up return to fingerprint.
                showPinCodeFragment(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // //////////////
    // FRAGMENTS //
    // //////////////

    private void showFingerprintFragment(boolean addToBackStack) {
        FingerprintFragment fragment = new FingerprintFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_FINGERPRINT);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // A commit is asynchronous. Executing it now lets updateActionBar find the new fragment by
        // tag and see its visibility.
        getSupportFragmentManager().executePendingTransactions();

        updateActionBar();
    }

    private boolean isFingerprintFragmentShown() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_FINGERPRINT);
        // Visible means the fingerprint fragment is the current one. A fragment kept only on the
        // back stack is present but not visible.
        return fragment != null && fragment.isVisible();
    }

    private boolean isFingerprintFragmentPresent() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_FINGERPRINT);
        return fragment != null;
    }


    private void showPinCodeFragment(boolean addToBackStack) {

        Bundle args = new Bundle();
        // PinCodeFragment receives the action and the intent's pin, which is null when the intent
        // carried no EXTRA_PIN.
        args.putString("action", mAction);
        args.putString("pin", mPin);

        PinCodeFragment fragment = new PinCodeFragment();
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_PIN_CODE);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        getSupportFragmentManager().executePendingTransactions();

        updateActionBar();
    }

    private boolean isPinCodeFragmentShown() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_PIN_CODE);
        return fragment != null && fragment.isVisible();
    }


    // ///////////////
    // ACTION BAR //
    // ///////////////

    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        // There is no default branch; an unknown action leaves the title unchanged.
        switch (mAction) {
            case ACTION_UNLOCK:
                ab.setTitle(R.string.app_lock_title);
                break;
            case ACTION_ACTIVATE_PIN:
                ab.setTitle(R.string.app_lock_pin_title_activate);
                break;
            case ACTION_CHANGE_PIN:
                ab.setTitle(R.string.app_lock_pin_title_change);
                break;
            case ACTION_DEACTIVATE_PIN:
                ab.setTitle(R.string.app_lock_pin_title_deactivate);
                break;
        }

        setToolBarColor();
    }

    private void updateActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        // Only unlock action might have the back stack
        if (mAction.equals(ACTION_UNLOCK) && (!isPinCodeFragmentShown() || !isFingerprintFragmentPresent())) {
            ab.setDisplayHomeAsUpEnabled(false);
        } else {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setToolBarColor();

        // Menu
        invalidateOptionsMenu();
    }


    // ////////////////
    // ON ACTIONS //
    // ////////////////

    public void onStartFingerprintAuthentication() {
        // mFingerprintHelper is only created under the same conditions that show
        // FingerprintFragment, the only caller.
        mFingerprintHelper.setListener(this);
        // Returns false below API 23 or when the key was permanently invalidated. The pin code
        // fragment then replaces fingerprint without a back stack entry, so there is no way back
        // to it.
        if (!mFingerprintHelper.startListening()) {
            // Fingerprint authentication not possible, fall back to pin code
            showPinCodeFragment(false);
        }
    }

    public void onStopFingerprintAuthentication() {
        mFingerprintHelper.stopListening();
        mFingerprintHelper.setListener(null);
    }

    public void onFingerprintIconClicked() {
        showError(getString(R.string.app_lock_finger_message_content_use_sensor));
    }


    /**
     * Sets no result; finish() still records the lock time.
     */
    public void onPinCheckSuccess() {
        finish();
    }

    /**
     * The new pin is returned under EXTRA_PIN.
     */
    public void onPinActivateSuccess(String newPin) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PIN, newPin);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onPinChangeSuccess(String newPin) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PIN, newPin);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onPinDeactivateSuccess() {
        setResult(RESULT_OK);
        finish();
    }


    // ////////////////////////////////////////
    // FINGER PRINT AUTHENTICATION LISTENER //
    // ////////////////////////////////////////

    @Override
    public void onFingerprintAuthenticationError(String message) {
        // Simulate max number of iterations to force PIN code after fingerprint error dialog
        mFingerprintScans = MAX_FINGERPRINT_SCANS;
        // Uses the fingerprint error tag, so confirming this dialog leads to the pin code in
        // onErrorDialogOk.
        showFingerprintAuthenticationErrorDialog(message);
    }

    /**
     * Help messages do not count as attempts.
     */
    @Override
    public void onFingerprintAuthenticationHelp(String message) {
        showFingerprintAuthenticationErrorDialog(message);
    }

    @Override
    public void onFingerprintAuthenticationSuccess() {
        finish();
    }

    /**
     * Only failures below MAX_FINGERPRINT_SCANS - 1 are counted. With 5, failures 1 to 4 each show
     * a dialog and raise the count to 4; later failures are silent. The count never reaches 5
     * here, so only an error forces the pin code.
     */
    @Override
    public void onFingerprintAuthenticationFailed() {
        // Show failed dialog while below the max number of iterations
        if (mFingerprintScans < MAX_FINGERPRINT_SCANS - 1) {
            mFingerprintScans++;
            showFingerprintAuthenticationFailedDialog();
        }
    }


    // //////////////////////////////////////
    // DECISION DIALOG FRAGMENT LISTENER //
    // //////////////////////////////////////

    @Override
    public void onDecisionDialogPositive(String tag) {
        // Only the reset confirmation is handled; other tags are ignored.
        switch (tag) {
            case FRAGMENT_TAG_PIN_CODE_RESET:
                resetPin();
                break;
        }
    }

    @Override
    public void onDecisionDialogNegative(String tag) {
        // Nothing to do
    }


    // /////////////////////////////////////
    // ERROR DIALOG FRAGMENT LISTENER //
    // /////////////////////////////////////

    @Override
    public void onErrorDialogOk(String tag) {
        switch (tag) {
            case FRAGMENT_TAG_FINGERPRINT_ERROR:
                // If error is unrecoverable switch to pin code
                if (mFingerprintScans >= MAX_FINGERPRINT_SCANS) {
                    showPinCodeFragment(false);
                }
                break;
        }
    }


    /////////////////////////////
    // DREI CLOUD AUTH LISTENER //
    /////////////////////////////

    @Override
    public void onCheckServerVersionSuccess() {
        // Nothing to do
    }

    @Override
    public void onCheckServerVersionError(DreiCloudResponseCode code) {
        // Nothing to do
    }

    @Override
    public void onCheckAuthSuccess() {
        // Nothing to do
    }

    @Override
    public void onCheckAuthError(DreiCloudResponseCode code) {
        // Nothing to do
    }

    @Override
    public void onLoginSuccess() {
        // Nothing to do
    }

    @Override
    public void onLoginError(DreiCloudResponseCode code) {
        // Nothing to do
    }

    @Override
    public void onLogoutSuccess() {
        // Nothing to do
    }

    @Override
    public void onLogoutError(DreiCloudResponseCode code) {
        // Nothing to do
    }


    // ///////////
    // HELPER //
    // ///////////

    private void setStatusBarColor() {
        int statusBarColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarColor);
    }

    private void setToolBarColor() {
        // Background
        int bgColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, bgColor);

        // Text Color
        int textColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, textColor);
    }

    /**
     * Resets the PIN code, logs out and returns to the start screen
     */
    private void resetPin() {
        // Clears the pin and fingerprint unlock and deactivates the lock before logging out.
        // CLEAR_TASK then removes this activity and the rest of the task under StartActivity.
        mApplication.getSettings().setPinCode(null);
        mApplication.getSettings().setFingerprintUnlockEnabled(false);
        mApplication.getAppLockHelper().setAppLockActive(false);
        mAuthService.logout();

        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    // ///////////////
    // ERROR DIALOGS //
    // ///////////////

    public void showFingerprintAuthenticationErrorDialog(String message) {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(
                getString(R.string.app_lock_finger_message_title_error),
                message);
        // Both fingerprint dialogs share one tag, so onErrorDialogOk handles them alike.
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_FINGERPRINT_ERROR);
    }

    public void showFingerprintAuthenticationFailedDialog() {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(
                getString(R.string.app_lock_finger_message_title_incorrect),
                getString(R.string.app_lock_pin_message_content_incorrect));
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_FINGERPRINT_ERROR);
    }

    public void showPinCodeIncorrectErrorDialog() {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(
                getString(R.string.app_lock_pin_message_title_incorrect),
                getString(R.string.app_lock_pin_message_content_incorrect));
        // Pin code dialogs use their own tag, which onErrorDialogOk does not act on.
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PIN_CODE_ERROR);
    }

    public void showPinCodeNotMatchingErrorDialog() {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(
                getString(R.string.app_lock_pin_message_title_incorrect),
                getString(R.string.app_lock_pin_message_content_not_matching));
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PIN_CODE_ERROR);
    }

    public void showPinCodeResetDialog() {
        DecisionDialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.app_lock_pin_message_title_reset_pin,
                R.string.app_lock_pin_message_content_rest_pin,
                R.string.ok,
                R.string.cancel);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PIN_CODE_RESET);
    }

    private void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }
}
