/*
 * Base for the app's alert-style dialogs. It looks up the branding helper when the fragment is
 * created and, once the dialog is on screen, paints the positive and negative buttons in the
 * brand's accent colour. Subclasses must build an AlertDialog in onCreateDialog, since onStart
 * casts to it.
 */
package at.drei.cloud.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;

public abstract class BaseDialogFragment extends DialogFragment {

    protected DreiCloudApplication   mApplication;
    protected BrandingHelper         mBrandingHelper;
    /**
     * Captured in onStart and null until then, so setPositiveButtonEnabled does nothing when
     * called earlier.
     */
    private   Button                 mPositiveButton;
    private   Button                 mNegativeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (DreiCloudApplication) getActivity().getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public void onStart() {
        // The base onStart shows the dialog, and the buttons can only be looked up after that, so
        // the lookups come after it. A dialog without a given button returns null, which is
        // skipped.
        super.onStart();

        int accentColor = mBrandingHelper.getAccentColor();
        final AlertDialog dialog = (AlertDialog) getDialog();
        mPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (mPositiveButton != null) {
            mPositiveButton.setTextColor(accentColor);
        }
        mNegativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (mNegativeButton != null) {
            mNegativeButton.setTextColor(accentColor);
        }
    }

    /**
     * Disabling also swaps the text to the disabled colour resource, and enabling restores the
     * accent colour, because onStart has already overridden the button's own colour.
     */
    protected void setPositiveButtonEnabled(boolean enabled) {
        if (mPositiveButton == null) {
            return;
        }

        int accentColor = mBrandingHelper.getAccentColor();
        int defaultColor = ContextCompat.getColor(getContext(), R.color.button_color_disabled);
        int color = enabled ? accentColor : defaultColor;
        mPositiveButton.setTextColor(color);
        mPositiveButton.setEnabled(enabled);
    }
}
