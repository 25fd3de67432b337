/*
 * Drives the encryption setup screen. On the first start it picks set or enter mode depending on
 * whether the user data says encryption is enabled, and tells the view which fragment to show. It
 * turns password submissions into generate or check key pair calls on the user account service and
 * maps the service callbacks to view updates. The chosen mode is saved and restored so the current
 * screen survives recreation. Each request opens a progress dialog, and both the success and the
 * error callbacks hide it.
 */
package at.drei.cloud.ui.crypto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.R;
import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.user.UserAccountServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;

/**
 * This manages the data flow
 * between the (data-) model and the view (activity / fragment).
 */
public class EncryptSetupPresenter extends AuthBasePresenter implements
        EncryptSetupContract.Presenter, UserAccountServiceAdapter.Listener {
    private static final String STATE_MODE = "mode";

    private static final int MODE_UNKNOWN = 0;
    private static final int MODE_SET = 1;
    private static final int MODE_ENTER = 2;

    private EncryptSetupContract.View mView;

    /**
     * Stays MODE_UNKNOWN until the first onStart; once set, later onStart calls leave the view
     * alone.
     */
    private int mMode = MODE_UNKNOWN;

    public EncryptSetupPresenter(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void setView(EncryptSetupContract.View view) {
        super.setView(view);

        mView = view;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // A missing key reads as 0, which is MODE_UNKNOWN, so onStart then chooses the mode again.
        mMode = savedInstanceState.getInt(STATE_MODE);
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putInt(STATE_MODE, mMode);
    }

    @Override
    public void onStart() {
        // Only an unknown mode triggers a fragment swap, so after restoration the fragment the
        // manager restored is kept.
        if (mMode == MODE_UNKNOWN) {
            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                mMode = MODE_SET;

                mView.showSetPasswordFragment();
            } else {
                mMode = MODE_ENTER;

                mView.showEnterPasswordFragment();
            }
        }
    }

    @Override
    public UserData getUserData() {
        return mApplication.getUserData();
    }

    @Override
    public PasswordPoliciesData getPasswordPoliciesData() {
        return mApplication.getPasswordPoliciesData(1L);
    }

    @Override
    public void executeSetEncryptionPassword(String password) {
        mView.showProgressDialog(false);

        mUserAccountService.generateKeyPair(password);
    }

    @Override
    public void executeCheckEncryptionPassword(String password) {
        mView.showProgressDialog(false);

        mUserAccountService.checkKeyPair(password);
    }

    @Override
    public void onGenerateKeyPairSuccess() {
        // The info dialog shown next is tagged by the activity so that its OK finishes the
        // activity.
        mView.hideProgressDialog();

        /* Show key pair creation info dialog. */
        mView.showKeyPairInfoDialog(R.string.encrypt_message_title_password,
                R.string.encrypt_message_content_password);
    }

    @Override
    public void onGenerateKeyPairError(DreiCloudResponseCode responseCode) {
        mView.hideProgressDialog();

        /* Show error message. */
        showError(responseCode);
    }

    @Override
    public void onCheckKeyPairSuccess() {
        // Unlike generation, a successful check closes the screen at once without a dialog.
        mView.hideProgressDialog();

        /* On successful key pair check, close activity. */
        mActivity.finish();
    }

    @Override
    public void onCheckKeyPairError(DreiCloudResponseCode responseCode) {
        mView.hideProgressDialog();

        showError(responseCode);
    }

    @Override
    protected void showError(DreiCloudResponseCode responseCode) {
        // Auth errors go to the auth error dialog, CRYPTO_PASSWORD_INVALID goes to the current
        // fragment through the view's showError, and everything else uses a generic error dialog.
        // The enter-password fragment shows that inline message under its field.
        if (responseCode.isAuthError()) {
            mView.showAuthErrorDialog(R.string.title_error, responseCode.getTextResId());
        } else if (responseCode == DreiCloudResponseCode.CRYPTO_PASSWORD_INVALID) {
            mView.showError(responseCode.getTextResId());
        } else {
            mView.showErrorDialog(R.string.title_error, responseCode.getTextResId());
        }
    }
}
