package at.drei.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;

/**
 * Single-choice dialog with preset values plus a last "custom" option. Tapping a preset reports
 * its value and closes the dialog at once, like RadioGroupDialogFragment. Tapping the custom
 * option shows the advanced view, which the subclass fills into mAdvancedContainer, and enables
 * the OK button that reports the value typed there.
 * <p>
 * The option texts are built from two string arrays parallel to the values array: each
 * description template is formatted with its description value, e.g. template "%1$s downloads"
 * and value "5" give "5 downloads". A template without a placeholder is shown as it is.
 * </p>
 */
public abstract class AdvancedRadioGroupDialogFragment extends BaseDialogFragment {

    private static final String BUNDLE_KEY_TITLE = "title";
    private static final String BUNDLE_KEY_VALUES = "values";
    private static final String BUNDLE_KEY_DESCRIPTION_TEMPLATES = "description_templates";
    private static final String BUNDLE_KEY_DESCRIPTION_VALUES = "description_values";
    private static final String BUNDLE_KEY_SELECTED_VALUE = "selected_value";

    private static final String STATE_ADVANCED_SHOWN = "advanced_shown";

    protected AdvancedRadioGroupDialogListener mListener;

    protected ViewGroup mAdvancedContainer;

    private AlertDialog mDialog;
    private RadioGroup mRadioGroup;
    /**
     * The custom option comes after the presets, so its id is the number of presets.
     */
    private int mAdvancedButtonId;
    private boolean mIsAdvancedShown = false;

    protected static Bundle createArgumentsBundle(int titleResId, int valuesResId,
                                                  int descriptionTemplatesResId,
                                                  int descriptionValuesResId,
                                                  String selectedValue) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_TITLE, titleResId);
        bundle.putInt(BUNDLE_KEY_VALUES, valuesResId);
        bundle.putInt(BUNDLE_KEY_DESCRIPTION_TEMPLATES, descriptionTemplatesResId);
        bundle.putInt(BUNDLE_KEY_DESCRIPTION_VALUES, descriptionValuesResId);
        bundle.putString(BUNDLE_KEY_SELECTED_VALUE, selectedValue);
        return bundle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            mListener = (AdvancedRadioGroupDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement " + AdvancedRadioGroupDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        Resources resources = getResources();
        String title = getString(arguments.getInt(BUNDLE_KEY_TITLE));
        String[] values = resources.getStringArray(arguments.getInt(BUNDLE_KEY_VALUES));
        String[] templates = resources.getStringArray(
                arguments.getInt(BUNDLE_KEY_DESCRIPTION_TEMPLATES));
        String[] descriptionValues = resources.getStringArray(
                arguments.getInt(BUNDLE_KEY_DESCRIPTION_VALUES));
        String selectedValue = arguments.getString(BUNDLE_KEY_SELECTED_VALUE);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_advanced_radio_group, null);
        mRadioGroup = view.findViewById(R.id.container_radio_buttons);
        mAdvancedContainer = view.findViewById(R.id.container_advanced);

        // The three arrays are parallel and must have the same length.
        boolean isPreset = false;
        for (int i = 0; i < values.length; i++) {
            String text = String.format(templates[i], descriptionValues[i]);
            boolean checked = values[i].equals(selectedValue);
            isPreset |= checked;
            addRadioButton(i, values[i], text, checked);
        }
        mAdvancedButtonId = values.length;
        addRadioButton(mAdvancedButtonId, null, getString(R.string.dialog_advanced_radio_group_custom),
                false);

        initAdvancedView(savedInstanceState, selectedValue);

        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The button is enabled only while the advanced view is shown.
                        onPositiveButtonClick();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Buttons dismiss rather than cancel, so this is the only cancel report
                        // for this button.
                        mListener.onAdvancedRadioGroupDialogCancel(getFragmentTag());
                    }
                })
                .create();

        // A value that matches no preset is a custom one, and it opens in the advanced view. After
        // recreation the advanced view is shown again if it was shown before.
        boolean showAdvanced = savedInstanceState != null
                ? savedInstanceState.getBoolean(STATE_ADVANCED_SHOWN, false)
                : !isPreset;
        if (showAdvanced) {
            showAdvancedView();
        }

        return mDialog;
    }

    private void addRadioButton(int idx, final String value, String text, boolean checked) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // As in RadioGroupDialogFragment: inflate returns the group, and replacing the id makes
        // the lookup find only the item added last.
        View view = layoutInflater.inflate(R.layout.view_radio_group_item, mRadioGroup);
        RadioButton button = view.findViewById(R.id.radio_button);
        button.setId(idx);
        button.setText(text);
        button.setChecked(checked);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null value marks the custom option.
                if (value == null) {
                    showAdvancedView();
                    return;
                }
                mListener.onAdvancedRadioGroupDialogSelect(getFragmentTag(), value);
                // dismiss() rather than cancel(), so no cancel callback follows a selection.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only now. OK stays disabled until the custom option is chosen.
        setPositiveButtonEnabled(mIsAdvancedShown);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_ADVANCED_SHOWN, mIsAdvancedShown);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs on back press or outside touch; the Cancel button reports through its own listener.
        mListener.onAdvancedRadioGroupDialogCancel(getFragmentTag());
    }

    /**
     * Inflates the custom-value view into mAdvancedContainer. initialValue is the selected value
     * the dialog was created with; the subclass seeds its field with it when savedState is null.
     */
    protected abstract void initAdvancedView(Bundle savedState, String initialValue);

    /**
     * Reports the custom value through mListener. The dialog closes afterwards.
     */
    protected abstract void onPositiveButtonClick();

    /**
     * Checks the custom option and shows the advanced view. Subclasses call this through super and
     * then focus their field.
     */
    protected void showAdvancedView() {
        mIsAdvancedShown = true;

        mRadioGroup.check(mAdvancedButtonId);
        mAdvancedContainer.setVisibility(View.VISIBLE);
        // Does nothing before onStart; onStart then enables the button from the flag.
        setPositiveButtonEnabled(true);
    }

    protected void showKeyboard(EditText editText) {
        // The soft input mode covers a dialog that is not shown yet; a shown dialog needs the
        // explicit request.
        mDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The listener never receives null, because an untagged dialog reports an empty tag.
     */
    protected String getFragmentTag() {
        String tag = getTag();
        return tag == null ? "" : tag;
    }

    public interface AdvancedRadioGroupDialogListener {
        void onAdvancedRadioGroupDialogSelect(String requestToken, String value);
        void onAdvancedRadioGroupDialogCancel(String requestToken);
    }
}
