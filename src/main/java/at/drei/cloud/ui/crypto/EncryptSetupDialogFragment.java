/*
 * Builds an error dialog explaining that an encryption password has not been set or entered, with
 * the text chosen by a mode argument, and reports the user's choice to the hosting activity.
 * newInstance stores the mode in the arguments bundle so it survives recreation. onCreateDialog
 * resolves the listener from the activity and builds the message from two strings joined by a
 * blank line. OK calls onEncryptSetupDialogOk, while the Cancel button and any cancel of the
 * dialog call onEncryptSetupDialogCancel.
 */
package at.drei.cloud.ui.crypto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;
import at.drei.cloud.ui.BaseDialogFragment;

public class EncryptSetupDialogFragment extends BaseDialogFragment {
    public interface EncryptSetupDialogListener {
        void onEncryptSetupDialogOk();

        void onEncryptSetupDialogCancel();
    }

    private static final String BUNDLE_KEY_MODE = "mode";

    public static final int MODE_SET = 1;
    public static final int MODE_ENTER = 2;

    private EncryptSetupDialogListener mListener;

    public static EncryptSetupDialogFragment newInstance(int mode) {
        EncryptSetupDialogFragment fragment = new EncryptSetupDialogFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The host activity must implement EncryptSetupDialogListener; otherwise creating the
            // dialog throws a ClassCastException that names the activity.
            mListener = (EncryptSetupDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement " +
                    EncryptSetupDialogListener.class.getName() + "!");
        }

        /* Get arguments. */
        Bundle args = getArguments();

        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // A missing mode reads as 0, which falls to the default branch and throws
        // IllegalArgumentException.
        int mode = args.getInt(BUNDLE_KEY_MODE, 0);

        int titleResId = R.string.title_error;

        String messageText;

        switch (mode) {
            case MODE_SET:
                messageText = getString(R.string.encrypt_error_message_password_not_set) +
                        "\n\n" + getString(R.string.encrypt_intro_set_password);

                break;

            case MODE_ENTER:
                messageText = getString(R.string.encrypt_error_message_password_not_entered) +
                        "\n\n" + getString(R.string.encrypt_intro_enter_password);

                break;

            default:
                throw new IllegalArgumentException("Invalid mode!");
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(titleResId)
                .setMessage(messageText)
                .setPositiveButton(R.string.encrypt_info_set_pw_action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mListener.onEncryptSetupDialogOk();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mListener.onEncryptSetupDialogCancel();
                            }
                        })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A back press or a touch outside cancels the dialog, and this reports it just like the
        // negative button.
        mListener.onEncryptSetupDialogCancel();
    }
}
