/*
 * Folder-name dialog built on the shared name-validating base. onCreateDialog casts the host
 * activity to CreateFolderDialogListener, inflates the name layout and assigns the two views the
 * base uses in onStart, then builds an AlertDialog. Create hands the field's text to the listener.
 * Cancel, like any other cancel, reaches onCancel, which tells the listener.
 */
package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;

/**
 * Creates a dialog to enter a new folder name.
 */
public class CreateFolderDialogFragment extends CreateChangeNodeDialogFragment {

    public interface CreateFolderDialogListener {
        void onCreateFolderDialogCreate(@NonNull String name);
        void onCreateFolderDialogCancel();
    }

    private CreateFolderDialogListener mListener;

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        try {
            mListener = (CreateFolderDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement " + CreateFolderDialogListener.class.getName() + "!");
        }

        // Inflated with no parent because the AlertDialog becomes its host through setView.
        RelativeLayout dialogLayout =
                (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_name_validate, null);
        mNameView = (EditText) dialogLayout.findViewById(R.id.view_name);
        mNameView.setHint(R.string.hint_folder_name);
        mRemainingCharsView = (TextView) dialogLayout.findViewById(R.id.view_chars);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_folder)
                .setView(dialogLayout)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is passed untrimmed; the base class keeps this button disabled
                        // while the name fails its checks.
                        mListener.onCreateFolderDialogCreate(mNameView.getText().toString());
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Uses cancel rather than dismiss, so onCancel runs and the listener hears
                        // of it.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Also reached when the dialog is cancelled with the back key.
        mListener.onCreateFolderDialogCancel();
    }
}
