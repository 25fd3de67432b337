/*
 * Single-button information dialog that, unlike the error dialog, also controls whether back press
 * and outside taps may close it. Title, message and that flag are kept in the fragment arguments.
 * The listener, which is a parent fragment when nested and the activity otherwise, is told from
 * onDismiss, so each close while the fragment is added reports OK once.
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
 * The 'ok'-button action can be received by implementation of {@link InfoDialogListener}.
 * </p>
 */
public class InfoDialogFragment extends BaseDialogFragment {

    private static final String BUNDLE_KEY_TITLE = "title";
    private static final String BUNDLE_KEY_MESSAGE = "message";
    /**
     * Read with a default of false, so arguments that lack it give a dialog only the OK button can
     * close.
     */
    private static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    private InfoDialogListener mListener;

    public interface InfoDialogListener {
        void onInfoDialogOk(String tag);
    }

    public static InfoDialogFragment newInstance(String title, String message, boolean cancelable) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);

        InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            Object listenerCandidate = getActivity();
            Fragment parentFragment = getParentFragment();
            // A parent fragment wins over the activity, so a dialog shown from a nested fragment
            // manager reports to that fragment.
            if (parentFragment != null) {
                listenerCandidate = parentFragment;
            }
            mListener = (InfoDialogListener) listenerCandidate;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + InfoDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        String title = arguments.getString(BUNDLE_KEY_TITLE);
        String message = arguments.getString(BUNDLE_KEY_MESSAGE);

        // Set on the fragment rather than the builder, because a DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(arguments.getBoolean(BUNDLE_KEY_CANCELABLE));

        return new AlertDialog.Builder(getContext()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing goes through dismiss so that onDismiss sends the callback.
                        InfoDialogFragment.this.dismiss();
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // No callback once the fragment has been removed from its host, for example when the
        // dialog is dismissed as part of the fragment's own teardown.
        if (this.isAdded()) {
            mListener.onInfoDialogOk(getFragmentTag());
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
