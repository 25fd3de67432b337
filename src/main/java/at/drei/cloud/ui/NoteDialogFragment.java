/*
 * Shows a dialog with an optional description and an editable note, and reports the outcome to the
 * hosting activity. newInstance packs the title, description and note into the fragment arguments,
 * and onCreateDialog reads them back, binds the activity as NoteDialogListener and builds an
 * AlertDialog around the inflated layout. The OK button hands the current text to
 * onNoteDialogSave, and every cancellation path ends in onCancel, which calls onNoteDialogCancel.
 * onStart tints the note field with the accent colour and decides whether it keeps focus.
 */
package at.drei.cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

import com.google.android.material.textfield.TextInputLayout;

public class NoteDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog; both sides must use
     * the same key.
     */
    private static final String BUNDLE_KEY_TITLE = "title";
    private static final String BUNDLE_KEY_DESCRIPTION = "description";
    private static final String BUNDLE_KEY_NOTE = "note";

    /**
     * Bound in onCreateDialog; the OK click and onCancel both call it, so they depend on the
     * dialog having been created first.
     */
    private NoteDialogListener mListener;

    /**
     * The EditText inside the note's TextInputLayout, shared by onCreateDialog, the OK handler and
     * onStart.
     */
    private EditText mNoteView;

    /**
     * Arguments set here are kept by the fragment and read again whenever the dialog is recreated.
     */
    public static NoteDialogFragment newInstance(String title, String description, String note) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TITLE, title);
        bundle.putString(BUNDLE_KEY_DESCRIPTION, description);
        bundle.putString(BUNDLE_KEY_NOTE, note);

        NoteDialogFragment fragment = new NoteDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // A host activity that does not implement the listener makes this cast throw; the
            // exception is rethrown with the activity's name in the message.
            mListener = (NoteDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement " + NoteDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        // A fragment created without newInstance has no arguments and fails here instead of
        // failing later on a missing title.
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        String title = arguments.getString(BUNDLE_KEY_TITLE);
        String description = arguments.getString(BUNDLE_KEY_DESCRIPTION);
        String note = arguments.getString(BUNDLE_KEY_NOTE);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog takes the view through setView.
        View view = layoutInflater.inflate(R.layout.dialog_notes, null);

        TextView descriptionView = view.findViewById(R.id.view_description);
        TextInputLayout inputContainer = view.findViewById(R.id.container_note);
        mNoteView = inputContainer.getEditText();

        // A null description leaves the description view with the visibility the layout gives
        // it. A plain text view restores neither text nor visibility, so it is set every time.
        if (description != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
        // The note field is filled only on first creation. After recreation it is left to the
        // restored view state, so the user's edits are not overwritten.
        if (savedInstanceState == null) {
            mNoteView.setText(note);
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text may be empty. The dialog is dismissed rather than cancelled, so
                        // onCancel does not run and the listener never gets a cancel after a save.
                        mListener.onNoteDialogSave(mNoteView.getText().toString());
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling routes through onCancel, so the cancel callback lives in one
                        // place for this button, the back key and outside touches.
                        getDialog().cancel();
                    }
                })
                .create();

        Window window = dialog.getWindow();
        // Asks for the soft keyboard to be shown whenever this dialog window gets focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The accent colour comes from the inherited mBrandingHelper and is applied again on every
        // start.
        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setEditTextBgColor(mNoteView, accentColor);

        // An empty note keeps the focus so the user can type at once. For a note such as "abc",
        // the length 3 is greater than 0, so the focus is cleared again.
        mNoteView.requestFocus();
        if (mNoteView.getText().toString().length() > 0) {
            mNoteView.clearFocus();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached from the Cancel button through getDialog().cancel(), and from any other cancel
        // of the dialog.
        super.onCancel(dialog);
        mListener.onNoteDialogCancel();
    }

    /**
     * Implemented by the host activity, which receives either the saved text or a cancel.
     */
    public interface NoteDialogListener {
        void onNoteDialogSave(String note);
        void onNoteDialogCancel();
    }

}
