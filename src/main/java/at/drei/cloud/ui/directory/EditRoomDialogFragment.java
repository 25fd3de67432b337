package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;

/**
 * Dialog to change a room name.
 */
public class EditRoomDialogFragment extends CreateChangeNodeDialogFragment {
    /* Bundle keys */
    // Name of the item to change
    private static final String BUNDLE_KEY_NAME = "name";

    // Listener for returning values
    private EditRoomDialogListener mListener;

    /**
     * Creates a new instance for the edit room dialog.
     *
     * @param name The name of the room to change.
     * @return New instance of EditRoomDialogFragment.
     */
    public static EditRoomDialogFragment newInstance(String name) {
        // Arguments
        Bundle arguments = new Bundle();
        // The name may be null. In that case no selection is set in onCreateDialog.
        arguments.putString(BUNDLE_KEY_NAME, name);

        // Build
        EditRoomDialogFragment newDialog = new EditRoomDialogFragment();
        newDialog.setArguments(arguments);

        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The listener is the hosting activity. A wrong host fails here with a readable
            // message instead of on the OK click.
            mListener = (EditRoomDialogListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement "
                    + EditRoomDialogListener.class.getName() + "!");
        }

        // Get arguments
        Bundle arguments = getArguments();
        // Arguments are only set through newInstance, so a directly constructed fragment fails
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
        mNameView.setHint(R.string.hint_room_name);
        // Room names have no extension, so the caret always goes to the end, unlike the file
        // dialog.
        if (name != null) {
            mNameView.setSelection(name.length());
        }
        mRemainingCharsView = view.findViewById(R.id.view_chars);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_edit_room)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is handed over unmodified and may be empty.
                        mListener.onEditRoomDialogOk(mNameView.getText().toString());
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() is used rather than dismiss() so that onCancel fires and the
                        // listener hears onEditRoomDialogCancel.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This also runs for back press or an outside touch.
        mListener.onEditRoomDialogCancel();
    }

    /**
     * Interface to return values and actions from the edit room dialog.
     */
    public interface EditRoomDialogListener {
        /**
         * Return callback if "Ok" of the edit room dialog is pressed.
         *
         * @param name The new name of the room.
         */
        void onEditRoomDialogOk(String name);

        /**
         * Return callback if the edit room dialog is cancelled.
         */
        void onEditRoomDialogCancel();
    }
}
