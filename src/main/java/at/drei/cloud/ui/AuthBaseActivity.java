package at.drei.cloud.ui;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base activity of the screens that need a logged-in user. An auth error is shown in its own error
 * dialog; confirming it logs the user out and returns to the start screen.
 */
public abstract class AuthBaseActivity extends BaseActivity implements AuthBaseContract.View {

    private static final String FRAGMENT_TAG_AUTH_ERROR = "auth_error_fragment";

    @Override
    public void showAuthErrorDialog(int titleResId, int messageResId, Object... args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Several requests can fail with the same auth error. One dialog is enough, since it ends
        // the session anyway.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG_AUTH_ERROR) != null) {
            return;
        }

        DialogFragment dialog = ErrorDialogFragment.newInstance(getString(titleResId),
                String.format(getString(messageResId), args));
        dialog.show(fragmentManager, FRAGMENT_TAG_AUTH_ERROR);
    }

    /**
     * Subclasses that override this must call super, or the auth error dialog no longer logs out.
     */
    @Override
    public void onErrorDialogOk(String tag) {
        if (FRAGMENT_TAG_AUTH_ERROR.equals(tag)) {
            // The presenter starts the start screen; this screen is closed behind it.
            AuthBaseContract.Presenter presenter = getPresenter();
            presenter.executeLogout();
            finish();
        }
    }
}
