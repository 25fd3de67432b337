/*
 * Abstract base for dialogs that take a node name, keeping the positive button and a
 * remaining-characters counter in step with the text. Subclasses build the dialog in
 * onCreateDialog and must assign mNameView and mRemainingCharsView there, since onStart uses both.
 * onStart installs input filters, registers the fragment as the field's text watcher, tints the
 * field with the inherited branding accent colour and runs one validation and counter update.
 * After that, each edit repeats those two steps through afterTextChanged.
 */
package at.drei.cloud.ui.directory;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.drei.cloud.R;
import at.drei.cloud.ui.BaseDialogFragment;
import at.drei.cloud.util.UiUtils;
import at.drei.cloud.util.ValidationUtils;

/**
 * Creates a node dialog to enter a new node name.
 */
public abstract class CreateChangeNodeDialogFragment extends BaseDialogFragment implements TextWatcher {

    /**
     * Cap applied by the length filter and base of the counter: with 12 characters typed the
     * counter shows 138.
     */
    private static final int MAXIMUM_LENGTH = 150;  // [characters]

    /**
     * Both views are null until a subclass's onCreateDialog assigns them.
     */
    protected TextView mRemainingCharsView;
    protected EditText mNameView;

    @NonNull
    @Override
    public abstract Dialog onCreateDialog(Bundle savedState);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Display the on-screen keyboard immediately
        getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);;
    }

    @Override
    public void onStart() {
        // It's only possible to check dialog buttons after the dialog becomes visible, that's
        // where we disable the positive button initially, after the dialog becomes visible.
        super.onStart();

        // setFilters replaces any filters already on the field, and the surrogate filter runs
        // before the length cap.
        mNameView.setFilters(new InputFilter[]{new SmileyFilter(), new InputFilter.LengthFilter(MAXIMUM_LENGTH)});
        mNameView.addTextChangedListener(this);

        int backgroundColor = mBrandingHelper.getAccentColor();
        UiUtils.setEditTextBgColor(mNameView, backgroundColor);

        // Runs on show so prefilled text is checked at once; an empty field keeps the button
        // disabled.
        checkName(mNameView.getText().toString());
        updateRemainingChars(mNameView.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here!
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here!
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkName(s.toString());
        updateRemainingChars(s.toString());
    }

    //------------------------------------------------------------------------------------------------------------------
    //  PRIVATE METHODS
    //------------------------------------------------------------------------------------------------------------------

    private void checkName(@NonNull String name) {
        // Checks run in order and the first match decides. Empty disables with no error text, a
        // leading dot or a reserved name shows the reserved-name error, a forbidden symbol shows
        // the special-character error, and otherwise the button is enabled. For example ".data" is
        // stopped by the dot check before the reserved-name lookup runs.
        int length = name.length();

        if (length == 0) {
            setPositiveButtonEnabled(false);
        } else if (name.startsWith(".")) {
            setPositiveButtonEnabled(false);
            mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
        } else if (ValidationUtils.checkIsNameReserved(name)) {
            setPositiveButtonEnabled(false);
            mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
        } else if (ValidationUtils.checkHasNameForbiddenSymbol(name)) {
            setPositiveButtonEnabled(false);
            mNameView.setError(getResources().getString(R.string.message_e_special_character, "\\\\<>:\"|?*/"));
        } else {
            setPositiveButtonEnabled(true);
        }
    }

    private void updateRemainingChars(@NonNull CharSequence text) {
        // Shows MAXIMUM_LENGTH minus the current length, so an empty field reads 150.
        mRemainingCharsView.setText(getResources().getString(
                R.string.input_remaining_characters, String.valueOf(MAXIMUM_LENGTH - text.length())));
    }

    // Rejects input containing surrogate characters (e.g. emoji)
    private static class SmileyFilter implements InputFilter {

        /**
         * Rejects the whole inserted chunk if any char in it is a surrogate. Pasting "ab" plus an
         * emoji inserts nothing, because the returned empty string replaces the new text.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                    return "";
                }
            }

            return null;
        }
    }
}
