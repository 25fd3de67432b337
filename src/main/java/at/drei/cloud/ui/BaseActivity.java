/*
 * Base activity for the app's screens, behind the app-lock check of its parent. It implements the
 * shared view contract by showing info and error texts as long toasts, and errors as a single
 * dialog fragment at a time. The dialog callbacks are empty defaults for subclasses to override.
 */
package at.drei.cloud.ui;

import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.ui.applock.AppLockSecuredActivity;

public abstract class BaseActivity extends AppLockSecuredActivity implements BaseContract.View,
        InfoDialogFragment.InfoDialogListener, ErrorDialogFragment.ErrorDialogListener {

    /**
     * Tag under which the error dialog is added; showErrorDialog looks it up to tell whether one
     * is already on screen.
     */
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    @Override
    public void onInfoDialogOk(String tag) {
    }

    @Override
    public void onErrorDialogOk(String tag) {
    }

    public void showInfo(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showInfoDialog(int titleResId, int messageResId) {
    }

    @Override
    public void showError(int messageResId, Object... args) {
        // The message resource is used as a format template whose placeholders are filled from
        // args.
        Toast.makeText(this, String.format(getString(messageResId), args), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showErrorDialog(int titleResId, int messageResId, Object... args) {
        showErrorDialog(getString(titleResId), String.format(getString(messageResId), args));
    }

    /**
     * A second error while a dialog with this tag is still added is dropped, not queued.
     */
    protected void showErrorDialog(String title, String detailMessage) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (fragment != null) {
            // dialog is already showing, avoid showing multiple dialogs
            return;
        }

        DialogFragment dialog = ErrorDialogFragment.newInstance(title, detailMessage);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    /**
     * The return type is inferred from the caller's assignment, so each call site gets the
     * presenter type it expects without writing a cast.
     */
    public abstract <T extends BaseContract.Presenter> T getPresenter();
}
