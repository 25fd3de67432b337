package at.drei.cloud.ui.share;

import android.os.Bundle;

import at.drei.cloud.R;
import at.drei.cloud.ui.CountItemsDialogFragment;

/**
 * Supplies the upload-limit texts to CountItemsDialogFragment: newInstance writes them into
 * the fields of that class before it builds the arguments.
 */
public class CountUploadsDialogFragment  extends CountItemsDialogFragment {
    /**
     * The preselected value goes into the fragment arguments, so the framework restores it when it
     * recreates the dialog.
     */
    public static CountUploadsDialogFragment newInstance(String preselectedValue) {
        titleResId = R.string.shares_dialog_limit_uploads_title;
        valuesResId = R.array.shares_limit_uploads_values;
        descriptionTemplatesResId = R.array.shares_limit_uploads_description_templates;
        descriptionValuesResId = R.array.shares_limit_uploads_description_values;
        valuesUnitResId = R.string.shares_dialog_limit_uploads_unit;
        Bundle args = CountItemsDialogFragment.createArgumentsBundle(preselectedValue);
        CountUploadsDialogFragment fragment = new CountUploadsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
