package at.drei.cloud.ui.share;

import android.os.Bundle;

import at.drei.cloud.R;
import at.drei.cloud.ui.CountItemsDialogFragment;

/**
 * Supplies the download-limit texts to CountItemsDialogFragment: newInstance writes them into
 * the fields of that class before it builds the arguments.
 */
public class CountDownloadsDialogFragment extends  CountItemsDialogFragment {
    /**
     * The preselected value goes into the fragment arguments, so the framework restores it when it
     * recreates the dialog.
     */
    public static CountDownloadsDialogFragment newInstance(String preselectedValue) {
        titleResId = R.string.shares_dialog_limit_downloads_title;
        valuesResId = R.array.shares_limit_downloads_values;
        descriptionTemplatesResId = R.array.shares_limit_downloads_description_templates;
        descriptionValuesResId = R.array.shares_limit_downloads_description_values;
        valuesUnitResId = R.string.shares_dialog_limit_downloads_unit;
        Bundle args = CountItemsDialogFragment.createArgumentsBundle(preselectedValue);
        CountDownloadsDialogFragment fragment = new CountDownloadsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
