package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;

/**
 * Dialog to rename a folder.
 */
public class EditFolderDialogFragment extends CreateChangeNodeDialogFragment {
    /* Bundle keys */
    // Name of the item to change
    private static final String BUNDLE_KEY_NAME = "name";

    // Listener for returning values
    private EditFolderDialogListener mListener;

    /**
     * Creates a new instance for the edit folder dialog.
     *
     * @param name The name of the folder to change.
     * @return New instance of EditFolderDialogFragment.
     */
    public static EditFolderDialogFragment newInstance(String name) {
        // Arguments
        Bundle arguments = new Bundle();
        // The name may be null. In that case no selection is set in onCreateDialog.
        arguments.putString(BUNDLE_KEY_NAME, name);

        // Build
        EditFolderDialogFragment newDialog = new EditFolderDialogFragment();
        newDialog.setArguments(arguments);

        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The listener is the hosting activity. A wrong host fails here with a readable
            // message instead of on the OK click.
            mListener = (EditFolderDialogListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement "
                    + EditFolderDialogListener.class.getName() + "!");
        }

        // Get arguments
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        String name = arguments.getString(BUNDLE_KEY_NAME);

        // Build view
        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_name_validate, null);
        mNameView = view.findViewById(R.id.view_name);
        mNameView.setText(name);
        mNameView.setHint(R.string.hint_folder_name);
        // Folder names have no extension, so the caret goes to the end, as in the room dialog.
        if (name != null) {
            mNameView.setSelection(name.length());
        }
        mRemainingCharsView = view.findViewById(R.id.view_chars);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_edit_folder)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onEditFolderDialogOk(mNameView.getText().toString());
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss(), so that onCancel reports it.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This also runs for back press or an outside touch.
        mListener.onEditFolderDialogCancel();
    }

    /**
     * Interface to return values and actions from the edit folder dialog.
     */
    public interface EditFolderDialogListener {
        /**
         * Return callback if "Ok" of the edit folder dialog is pressed.
         *
         * @param name The new name of the folder.
         */
        void onEditFolderDialogOk(String name);

        /**
         * Return callback if the edit folder dialog is cancelled.
         */
        void onEditFolderDialogCancel();
    }
}
