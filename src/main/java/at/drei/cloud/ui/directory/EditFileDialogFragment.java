package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;

/**
 * Dialog to edit a file name.
 */
public class EditFileDialogFragment extends CreateChangeNodeDialogFragment {
    /* Bundle keys */
    // Name of the item to change
    private static final String BUNDLE_KEY_NAME = "name";

    // Listener for returning values
    private EditFileDialogListener mListener;

    /**
     * Creates a new instance for the edit file dialog.
     *
     * @param name The name of the file to change.
     * @return New instance of EditFileDialogFragment.
     */
    public static EditFileDialogFragment newInstance(String name) {
        // Arguments
        Bundle arguments = new Bundle();
        // The name may be null. In that case the caret placement in onCreateDialog is skipped.
        arguments.putString(BUNDLE_KEY_NAME, name);

        // Build
        EditFileDialogFragment newDialog = new EditFileDialogFragment();
        newDialog.setArguments(arguments);

        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The listener is the hosting activity. The cast happens here so that an activity
            // without the interface fails when the dialog opens, with a readable message, and not
            // later on the OK click.
            mListener = (EditFileDialogListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement "
                    + EditFileDialogListener.class.getName() + "!");
        }

        // Get arguments
        Bundle arguments = getArguments();
        // Arguments are only set through newInstance, so constructing the fragment directly ends
        // here.
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        String name = arguments.getString(BUNDLE_KEY_NAME);

        // Build view
        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_name_validate, null);
        mNameView = view.findViewById(R.id.view_name);
        mNameView.setText(name);
        mNameView.setHint(R.string.hint_file_name);
        // Set caret before file extension
        if (name != null) {
            // The caret goes before the last dot, so the extension stays untouched while typing.
            // "report.pdf" puts the caret at 6. "notes" has no dot (-1), so the caret goes to the
            // end at 5. ".bashrc" puts it at 0.
            int extension = name.lastIndexOf(".");
            if (extension >= 0 && extension < name.length()) {
                mNameView.setSelection(extension);
            } else {
                mNameView.setSelection(name.length());
            }
        }
        mRemainingCharsView = view.findViewById(R.id.view_chars);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_edit_file)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed exactly as typed, with no trimming.
                        mListener.onEditFileDialogOk(mNameView.getText().toString());
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() is used rather than dismiss() so that onCancel runs and the
                        // listener receives onEditFileDialogCancel.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Also reached by back press or an outside touch, not only by the cancel button.
        mListener.onEditFileDialogCancel();
    }

    /**
     * Interface to return values and actions from the edit file dialog.
     */
    public interface EditFileDialogListener {
        /**
         * Return callback if "Ok" of the edit file dialog is pressed.
         *
         * @param name The new name of the file.
         */
        void onEditFileDialogOk(String name);

        /**
         * Return callback if the edit file dialog is cancelled.
         */
        void onEditFileDialogCancel();
    }
}
