/*
 * Single-button error dialog whose title and message strings travel in the fragment arguments. The
 * OK button only dismisses the dialog. The listener, which is a parent fragment when the dialog is
 * nested and the activity otherwise, is told from onDismiss, so back press and outside taps also
 * report OK. BaseActivity's showErrorDialog adds this fragment under its own tag to avoid
 * duplicates.
 */
package at.drei.cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import at.drei.cloud.R;

/**
 * {@link androidx.fragment.app.DialogFragment} which shows a dialog with title, description text and ok button.
 * <p>
 * The 'ok'-button action can be received by implementation of {@link ErrorDialogListener}.
 * </p>
 */
public class ErrorDialogFragment extends BaseDialogFragment {

    private static final String BUNDLE_KEY_TITLE = "title";
    private static final String BUNDLE_KEY_MESSAGE = "message";

    private ErrorDialogListener mListener;

    public interface ErrorDialogListener {
        void onErrorDialogOk(String tag);
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);

        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // A nested dialog reports to the fragment that showed it, which lets that fragment
            // handle its own error dialogs; otherwise the activity must be the listener.
            Object listenerCandidate = getActivity();
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                listenerCandidate = parentFragment;
            }
            mListener = (ErrorDialogListener) listenerCandidate;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + ErrorDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        String title = arguments.getString(BUNDLE_KEY_TITLE);
        String message = arguments.getString(BUNDLE_KEY_MESSAGE);

        return new AlertDialog.Builder(getContext()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only dismisses the dialog; the listener call happens in onDismiss so
                        // every way of closing it reports once.
                        ErrorDialogFragment.this.dismiss();
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Dismissals that happen after the fragment is no longer added skip the callback.
        if (this.isAdded()) {
            mListener.onErrorDialogOk(getFragmentTag());
        }
    }

    /**
     * Empty string replaces a missing tag so the listener never gets null.
     */
    private String getFragmentTag() {
        String tag = getTag();
        return tag == null ? "" : tag;
    }
}
