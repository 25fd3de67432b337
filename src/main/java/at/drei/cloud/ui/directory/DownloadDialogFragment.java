/*
 * Shows a download progress dialog with Open and Cancel buttons and reports the user's choice to
 * the hosting activity through DownloadDialogListener. onCreateDialog casts the activity to the
 * listener and stores the built AlertDialog in the inherited mDialog. Each button handler and
 * onCancel clears the inherited mShown flag before calling back. setProgress passes byte counts to
 * the base class update only while the fragment is attached, and setFinished hands off to finish.
 */
package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;
import at.drei.cloud.ui.ProgressBarDialogFragment;

public class DownloadDialogFragment extends ProgressBarDialogFragment {

    // Callback
    private DownloadDialogListener mListener;

    public static DownloadDialogFragment newInstance() {
        return new DownloadDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Activity must implement DownloadDialogListener!
        try {
            // The cast happens when the dialog is built, so a host activity without the listener
            // fails at once instead of at the first button press.
            mListener = (DownloadDialogListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                + " must implement" + DownloadDialogListener.class.getName() + "!");
        }

        mDialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.title_file_download)
            .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShown = false;
                    mListener.onDownloadDialogOpen();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShown = false;
                    mListener.onDownloadDialogCancel();
                }
            })
            .create();

        return mDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back presses or outside taps cancel the dialog without reaching the button handlers, so
        // the flag reset and cancel callback are repeated here.
        mShown = false;
        mListener.onDownloadDialogCancel();
    }


    public void setProgress(long fetchedBytesCount, long totalBytes) {
        // Return if fragment is not added to an activity
        if (!isAdded()) {
            return;
        }

        update(fetchedBytesCount, totalBytes);
    }


    public void setFinished() {
        finish();
    }


    public interface DownloadDialogListener {
        void onDownloadDialogOpen();
        void onDownloadDialogCancel();
    }
}
