/*
 * Radio-group dialog whose advanced option lets the user type a count, shown next to a unit label.
 * The typed text is returned to the listener as the selected value. Texts and values come from the
 * shared static resource ids.
 */
package at.drei.cloud.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.drei.cloud.R;
import at.drei.cloud.util.UiUtils;

public abstract class CountItemsDialogFragment extends AdvancedRadioGroupDialogFragment {

    /**
     * All subclasses share these static fields: each subclass's newInstance sets its own texts
     * just before it calls createArgumentsBundle, which reads them.
     */
    protected static int titleResId;
    protected static int valuesResId;
    protected static int descriptionTemplatesResId;
    protected static int descriptionValuesResId;
    protected static int valuesUnitResId;

    private EditText mValueView;
    private TextView mUnitView;

    protected static Bundle createArgumentsBundle(String selectedKey) {
        return createArgumentsBundle(titleResId, valuesResId, descriptionTemplatesResId, descriptionValuesResId, selectedKey);
    }

    @Override
    protected void initAdvancedView(Bundle savedInstanceState, String initialValue) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflating with a root attaches the layout to the base class's advanced container and
        // returns that container, so the lookups below search inside it.
        View view = inflater.inflate(R.layout.view_count_items, mAdvancedContainer);
        mValueView = view.findViewById(R.id.view_count_items_value);
        mUnitView = view.findViewById(R.id.view_count_items_unit);

        InputFilter[] filters = new InputFilter[1];
        // The bounds passed to the filter are 1 and Integer.MAX_VALUE, the largest int value.
        filters[0] = new MinMaxInputFilter(1L, 2147483647L);
        mValueView.setFilters(filters);

        // Only set on first creation; after recreation the EditText keeps the text it restored
        // itself, so a typed but unconfirmed value survives rotation.
        if (savedInstanceState == null) {
            mValueView.setText(initialValue);
        }
        if (savedInstanceState == null || valuesUnitResId != 0) {
            mUnitView.setText(valuesUnitResId);
        }
    }

    @Override
    protected void showAdvancedView() {
        super.showAdvancedView();

        mValueView.requestFocus();
        // Puts the cursor after the existing text, so typing appends to the shown value.
        mValueView.setSelection(mValueView.getText().length());
        showKeyboard(mValueView);
    }

    @Override
    protected void onPositiveButtonClick() {
        String value = mValueView.getText().toString();
        // The raw text is passed unparsed and may be empty if the user cleared the field.
        mListener.onAdvancedRadioGroupDialogSelect(getFragmentTag(), value);
    }

    @Override
    public void onStart() {
        super.onStart();

        int accentColor = mBrandingHelper.getAccentColor();
        // Colours the field background with the brand accent colour each time the dialog starts.
        UiUtils.setEditTextBgColor(mValueView, accentColor);
    }
}
