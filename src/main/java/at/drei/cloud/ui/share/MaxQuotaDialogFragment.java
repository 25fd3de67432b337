/*
 * Shows a dialog for a share's maximum quota, where a custom value is entered as a number plus an
 * MB, GB or TB unit and stored as a decimal byte count string. initAdvancedView splits the
 * incoming byte count into the largest unit that divides it exactly. onPositiveButtonClick
 * multiplies the typed number back by the chosen unit and passes the result to the listener.
 * Spinner positions are compared directly to the UNIT_ constants.
 */
package at.drei.cloud.ui.share;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import at.drei.cloud.R;
import at.drei.cloud.ui.AdvancedRadioGroupDialogFragment;
import at.drei.cloud.ui.MinMaxInputFilter;
import at.drei.cloud.util.UiUtils;

public class MaxQuotaDialogFragment extends AdvancedRadioGroupDialogFragment {

    /**
     * These are spinner positions, so the view_quota_unit entries must list MB, GB and TB in
     * exactly this order.
     */
    private static final int UNIT_MB = 0;
    private static final int UNIT_GB = 1;
    private static final int UNIT_TB = 2;

    private EditText mValueEditText;
    private Spinner mUnitSpinner;

    public static MaxQuotaDialogFragment newInstance(String selectedValue) {
        Bundle arguments = createArgumentsBundle(R.string.shares_dialog_max_quota_title,
                R.array.shares_max_quota_values,
                R.array.shares_max_quota_description_templates,
                R.array.shares_max_quota_description_values,
                selectedValue);

        MaxQuotaDialogFragment fragment = new MaxQuotaDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void initAdvancedView(final Bundle savedInstanceState, final String selectedValue) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.view_max_quota, mAdvancedContainer);

        // Long.parseLong throws NumberFormatException here if selectedValue is not a plain
        // integer.
        long byteCount = Long.parseLong(selectedValue);
        int unit = UNIT_MB;
        long quotaValue = 0;

        // Units are decimal (1000, not 1024) and are tried from largest down. For 5000000000 the
        // TB test fails and the GB test passes, giving 5 GB; 1500000000 falls through to 1500 MB.
        // Zero passes the first test and shows as 0 TB. A count that is not a whole number of
        // megabytes keeps MB with a value of 0.
        if (byteCount % (1000L * 1000 * 1000 * 1000) == 0) {
            unit = UNIT_TB;
            quotaValue = byteCount / (1000L * 1000 * 1000 * 1000);
        } else if (byteCount % (1000L * 1000 * 1000) == 0) {
            unit = UNIT_GB;
            quotaValue = byteCount / (1000L * 1000 * 1000);
        } else if (byteCount % (1000L * 1000) == 0) {
            unit = UNIT_MB;
            quotaValue = byteCount / (1000L * 1000);
        }

        mValueEditText = (EditText) view.findViewById(R.id.view_quota_value);
        mUnitSpinner = (Spinner) view.findViewById(R.id.view_quota_unit);

        mValueEditText.setFilters(new InputFilter[] {new MinMaxInputFilter(1, Long.MAX_VALUE)});

        if (savedInstanceState == null) {
            mValueEditText.setText(Long.toString(quotaValue));
            mUnitSpinner.setSelection(unit);
        }
    }

    @Override
    protected void showAdvancedView() {
        super.showAdvancedView();

        mValueEditText.requestFocus();
        mValueEditText.setSelection(mValueEditText.getText().length());
        showKeyboard(mValueEditText);
    }

    @Override
    protected void onPositiveButtonClick() {
        // An empty field means 0, that is no limit, as the listener reads an empty value.
        String value = mValueEditText.getText().toString();
        long quotaValue = (!value.isEmpty() ? Long.parseLong(value) : 0);

        long byteCount = 0;
        // The typed number is converted back with the same decimal factors used to split it, so 5
        // with GB selected becomes 5000000000.
        int unit = mUnitSpinner.getSelectedItemPosition();
        switch (unit) {
            case UNIT_MB:
                byteCount = quotaValue * 1000 * 1000;
                break;

            case UNIT_GB:
                byteCount = quotaValue * 1000 * 1000 * 1000;
                break;

            case UNIT_TB:
                // The product is computed in long arithmetic and wraps silently past
                // Long.MAX_VALUE, which happens for any value above 9223372 TB.
                byteCount = quotaValue * 1000 * 1000 * 1000 * 1000;
                break;

            // An unknown position leaves byteCount at 0.
            default:
                break;
        }

        mListener.onAdvancedRadioGroupDialogSelect(getFragmentTag(), Long.toString(byteCount));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The branding accent tint for the field is reapplied on each start.
        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setEditTextBgColor(mValueEditText, accentColor);
    }

}
