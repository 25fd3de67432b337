/*
 * Shows a dialog with a progress bar and a message, optionally cancelable, and reports
 * cancellation to a listener. newInstance stores the message and the cancelable flag as arguments.
 * onCreateDialog binds the listener to the parent fragment when there is one and to the activity
 * otherwise, then tints the bar with the application's accent colour. A cancel is reported with
 * the fragment's tag, so one listener can tell several dialogs apart.
 */
package at.drei.cloud.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String BUNDLE_KEY_MESSAGE = "message";
    private static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    private ProgressDialogListener mListener;

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_MESSAGE, message);
        bundle.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            Activity activity = getActivity();
            Fragment parent = getParentFragment();
            // A parent fragment takes precedence over the activity as the listener; whichever is
            // chosen must implement ProgressDialogListener.
            mListener = (ProgressDialogListener) (parent != null ? parent : activity);
        } catch (ClassCastException e) {
            // The message names the activity even when the failed cast was on a parent fragment.
            throw new ClassCastException(getActivity().toString() +
                    " must implement " + ProgressDialogListener.class.getName() + "!");
        }

        // The branding helper is taken from the application object, which must be a
        // DreiCloudApplication for this cast to succeed.
        DreiCloudApplication application = (DreiCloudApplication) getActivity().getApplication();
        BrandingHelper brandingHelper = application.getBrandingHelper();

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        String message = arguments.getString(BUNDLE_KEY_MESSAGE);
        boolean cancelable = arguments.getBoolean(BUNDLE_KEY_CANCELABLE);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        LinearLayout contentView = (LinearLayout) layoutInflater.inflate(R.layout.dialog_progress, null);
        ProgressBar progressBar = contentView.findViewById(R.id.view_progress_bar);

        int accentColor = brandingHelper.getAccentColor();
        UiUtils.setProgressBarColor(progressBar, false, accentColor);

        TextView messageView = (TextView) contentView.findViewById(R.id.view_message);
        messageView.setText(message);

        // When false, the shown dialog does not cancel on the back key or an outside touch.
        setCancelable(cancelable);

        return new AlertDialog.Builder(getContext())
                .setView(contentView)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // notify the listener only while the fragment is added
        if (isAdded()) {
            mListener.onProgressDialogCancel(getFragmentTag());
        }
    }

    private String getFragmentTag() {
        String tag = getTag();
        // An untagged fragment reports an empty string instead of null.
        return tag == null ? "" : tag;
    }

    public interface ProgressDialogListener {
        void onProgressDialogCancel(String callbackTag);
    }

}
