/*
 * Defines the two sides of the encryption setup screen. The View, implemented by
 * EncryptSetupActivity, switches fragments and shows progress and info dialogs. The Presenter,
 * implemented by EncryptSetupPresenter, supplies user and policy data and starts set or check
 * requests for the password. Both extend the AuthBaseContract interfaces.
 */
package at.drei.cloud.ui.crypto;

import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.ui.AuthBaseContract;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface EncryptSetupContract {
    interface View extends AuthBaseContract.View {
        void showSetPasswordFragment();

        void showEnterPasswordFragment();

        void showProgressDialog(boolean cancelable);

        void hideProgressDialog();

        void showKeyPairInfoDialog(int messageTitle, int messageText);
    }

    interface Presenter extends AuthBaseContract.Presenter {
        void setView(EncryptSetupContract.View view);

        void onStart();

        UserData getUserData();

        PasswordPoliciesData getPasswordPoliciesData();

        void executeSetEncryptionPassword(String password);

        void executeCheckEncryptionPassword(String password);
    }
}
