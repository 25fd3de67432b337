package at.drei.cloud.ui.share;

import android.os.Bundle;

import at.drei.cloud.R;
import at.drei.cloud.ui.CountItemsDialogFragment;

/**
 * Supplies the upload-limit texts to CountItemsDialogFragment. The static block writes static
 * fields of that class when this class is first initialized.
 */
public class CountUploadsDialogFragment  extends CountItemsDialogFragment {
    static {
        titleResId = R.string.shares_dialog_limit_uploads_title;
        valuesResId = R.array.shares_limit_uploads_values;
        descriptionTemplatesResId = R.array.shares_limit_uploads_description_templates;
        descriptionValuesResId = R.array.shares_limit_uploads_description_values;
        valuesUnitResId = R.string.shares_dialog_limit_uploads_unit;
    }

    /**
     * The preselected value goes into the fragment arguments, so the framework restores it when it
     * recreates the dialog.
     */
    public static CountUploadsDialogFragment newInstance(String preselectedValue) {
        Bundle args = CountItemsDialogFragment.createArgumentsBundle(preselectedValue);
        CountUploadsDialogFragment fragment = new CountUploadsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
