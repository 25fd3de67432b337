/*
 * Yes-or-no delete confirmation that reports the choice to the host activity, which must implement
 * DeleteDialogListener; the items to delete are not held here. OK calls onDeleteDialogOk, while
 * Cancel goes through cancel to onCancel and then onDeleteDialogCancel.
 */
package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;
import at.drei.cloud.ui.BaseDialogFragment;

/**
 * Creates a dialog with delete confirmation.
 */
public class DeleteDialogFragment extends BaseDialogFragment {

    public interface DeleteDialogListener {
        void onDeleteDialogOk();
        void onDeleteDialogCancel();
    }

    private DeleteDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        try {
            mListener = (DeleteDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement " + DeleteDialogListener.class.getName() + "!");
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_delete_items)
                .setMessage(R.string.message_q_delete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No explicit dismiss is needed because AlertDialog buttons close the
                        // dialog themselves. A plain dismiss does not trigger onCancel, so OK does
                        // not also report a cancel.
                        mListener.onDeleteDialogOk();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Uses cancel, not dismiss, so onCancel runs; the back key takes the same
                        // path.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        mListener.onDeleteDialogCancel();
    }

    /**
     * Only delegates; nothing is added to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
