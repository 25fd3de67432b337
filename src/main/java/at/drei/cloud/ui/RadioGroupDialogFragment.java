/*
 * Shows a single-choice list of radio buttons built from parallel value and text arrays and
 * reports the tapped value or a cancel to the host activity. newInstance stores the title, both
 * arrays and the current value as arguments. onCreateDialog adds one button per value and checks
 * the one equal to the current value. A tap reports the value and dismisses the dialog, while the
 * Cancel button and any cancel of the dialog each report a cancel; every callback carries the
 * fragment's tag.
 */
package at.drei.cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import at.drei.cloud.R;

public class RadioGroupDialogFragment extends BaseDialogFragment {

    private static final String BUNDLE_KEY_TITLE = "title";
    /**
     * values and texts are parallel: texts[i] is the label for values[i].
     */
    private static final String BUNDLE_KEY_VALUES = "values";
    private static final String BUNDLE_KEY_TEXTS = "texts";
    private static final String BUNDLE_KEY_VALUE = "value";

    private RadioGroupDialogListener mListener;

    private RadioGroup mRadioGroup;

    public static RadioGroupDialogFragment newInstance(String title,
                                                       String[] values,
                                                       String[] texts,
                                                       String value) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TITLE, title);
        bundle.putStringArray(BUNDLE_KEY_VALUES, values);
        bundle.putStringArray(BUNDLE_KEY_TEXTS, texts);
        bundle.putString(BUNDLE_KEY_VALUE, value);

        RadioGroupDialogFragment fragment = new RadioGroupDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            mListener = (RadioGroupDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement " + RadioGroupDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        String title = arguments.getString(BUNDLE_KEY_TITLE);
        String[] values = arguments.getStringArray(BUNDLE_KEY_VALUES);
        String[] texts = arguments.getStringArray(BUNDLE_KEY_TEXTS);
        String value = arguments.getString(BUNDLE_KEY_VALUE);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_radio_group, null);
        mRadioGroup = view.findViewById(R.id.container_radio_buttons);

        // texts must be at least as long as values. For values {"a","b"} and value "b", only the
        // second button is checked; a null value checks none.
        for (int i = 0; i < values.length; i++) {
            boolean checked = values[i].equals(value);
            addRadioButton(i, values[i], texts[i], checked);
        }

        // There is no positive button; choosing is done by tapping a radio button.
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An AlertDialog button dismisses rather than cancels, so onCancel does
                        // not also fire and the listener gets a single cancel.
                        mListener.onRadioGroupDialogCancel(getFragmentTag());
                    }
                })
                .create();
    }

    private void addRadioButton(int idx, String value, String text, boolean checked) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // With a root given, inflate attaches the item to mRadioGroup and returns the group, so
        // the lookup below searches every item added so far.
        View view = layoutInflater.inflate(R.layout.view_radio_group_item, mRadioGroup);
        RadioButton button = view.findViewById(R.id.radio_button);
        // The id becomes the index. Besides identifying the button in the group, this leaves only
        // the newest button with R.id.radio_button, so the lookup above finds the right one.
        button.setId(idx);
        button.setTag(value);
        button.setText(text);
        button.setChecked(checked);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing rather than cancelling keeps onCancel from also reporting a cancel
                // after a selection.
                mListener.onRadioGroupDialogSelect(getFragmentTag(), value);
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the dialog is cancelled, such as by the back key or an outside touch.
        mListener.onRadioGroupDialogCancel(getFragmentTag());
    }

    private String getFragmentTag() {
        String tag = getTag();
        // An untagged fragment reports an empty string instead of null.
        return tag == null ? "" : tag;
    }

    public interface RadioGroupDialogListener {
        void onRadioGroupDialogSelect(String callbackTag, String value);
        void onRadioGroupDialogCancel(String callbackTag);
    }

}
