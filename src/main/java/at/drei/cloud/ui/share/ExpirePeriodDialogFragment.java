/*
 * Shows a dialog for choosing an expiry period, with an advanced field where the user types a
 * custom number that is handed back as a string. The static factory packs the title and value
 * arrays into the arguments. The base class then calls initAdvancedView to inflate the field into
 * its container, showAdvancedView when the field is revealed, and onPositiveButtonClick to report
 * the typed text to the listener.
 */
package at.drei.cloud.ui.share;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import at.drei.cloud.R;
import at.drei.cloud.ui.AdvancedRadioGroupDialogFragment;
import at.drei.cloud.ui.MinMaxInputFilter;
import at.drei.cloud.util.UiUtils;

public class ExpirePeriodDialogFragment extends AdvancedRadioGroupDialogFragment {

    private EditText mValueEditText;

    public static ExpirePeriodDialogFragment newInstance(String selectedValue) {
        Bundle arguments = createArgumentsBundle(R.string.shares_dialog_delete_uploads_title,
                R.array.shares_files_expire_period_values,
                R.array.share_files_expire_period_description_templates,
                R.array.shares_files_expire_period_description_values,
                selectedValue);

        ExpirePeriodDialogFragment fragment = new ExpirePeriodDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void initAdvancedView(final Bundle savedInstanceState, final String selectedValue) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.view_expire_period, mAdvancedContainer);

        mValueEditText = (EditText) view.findViewById(R.id.view_expire_period_value);
        // The field is bounded by a MinMaxInputFilter from 1 to Integer.MAX_VALUE.
        mValueEditText.setFilters(new InputFilter[] {new MinMaxInputFilter(1, Integer.MAX_VALUE)});

        // The field is seeded from the selected value only on a fresh start; after recreation the
        // EditText restores whatever the user had typed.
        if (savedInstanceState == null) {
            mValueEditText.setText(selectedValue);
        }
    }

    @Override
    protected void showAdvancedView() {
        super.showAdvancedView();

        mValueEditText.requestFocus();
        // The cursor moves to the end of the existing text before the keyboard opens, so typing
        // appends instead of inserting at the start.
        mValueEditText.setSelection(mValueEditText.getText().length());
        showKeyboard(mValueEditText);
    }

    @Override
    protected void onPositiveButtonClick() {
        // The raw text is passed on unchecked, so an empty field reaches the listener as an empty
        // string.
        String selectedValue = mValueEditText.getText().toString();
        mListener.onAdvancedRadioGroupDialogSelect(getFragmentTag(), selectedValue);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The branding accent tint is reapplied on each start.
        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setEditTextBgColor(mValueEditText, accentColor);
    }
}
