/*
 * A PIN entry screen for four actions read from the arguments: unlock, activate_pin, change_pin
 * and deactivate_pin. Keypad events arrive through the OnKeyClickListener callbacks and are routed
 * by action to a handler. The handler masks the next of four boxes, appends the digit to mPin1 or
 * mPin2 and advances mPos. When a phase is complete, it compares the entry with the stored PIN or
 * with the first entry and reports to the host AppLockActivity. mPos counts digits across all
 * phases so the same four boxes are reused. mPos, mPin1 and mPin2 survive recreation through the
 * saved state, and the title is rebuilt from them.
 */
package at.drei.cloud.ui.applock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.R;

public class PinCodeFragment extends Fragment implements NumberKeyboardView.OnKeyClickListener {

    /**
     * Argument keys. The action value must be one of the four strings the switches below test.
     */
    public static final String BUNDLE_KEY_ACTION = "action";
    public static final String BUNDLE_KEY_PIN = "pin";

    private static final String STATE_PIN_POS = "pin_pos";
    private static final String STATE_PIN_1 = "pin_1";
    private static final String STATE_PIN_2 = "pin_2";

    /**
     * Set in onAttach and cleared in onDetach; it receives success callbacks and shows the error
     * and reset dialogs.
     */
    private AppLockActivity mActivity;

    private String mAction;
    /**
     * The stored PIN used by the unlock, change and deactivate checks; the activate flow never
     * reads it.
     */
    private String mPin;

    /**
     * Total digits typed across phases: 0–3 is the first phase, 4–7 the second, 8–11 the third
     * (change only). The box index is mPos minus the phase start.
     */
    private int mPos = 0;
    /**
     * First entry. In change mode it is cleared after the old PIN matches and then collects the
     * new PIN.
     */
    private String mPin1 = "";
    /**
     * Confirmation entry, compared with mPin1.
     */
    private String mPin2 = "";

    private TextView mTitleTextView;
    private EditText[] mPinEditTexts;
    private View mResetContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast failure is rethrown with a message naming the required host class.
        try {

            this.mActivity = (AppLockActivity) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement " + AppLockActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {

            this.mAction = getArguments().getString(BUNDLE_KEY_ACTION);
            this.mPin = getArguments().getString(BUNDLE_KEY_PIN);
        }

        // Saved progress replaces the zero defaults; the arguments are read again on every
        // creation.
        if(savedInstanceState != null) {

            this.mPos = savedInstanceState.getInt(STATE_PIN_POS, 0);
            this.mPin1 = savedInstanceState.getString(STATE_PIN_1, "");
            this.mPin2 = savedInstanceState.getString(STATE_PIN_2, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_code, container, false);

        this.mTitleTextView = view.findViewById(R.id.view_title);

        this.mPinEditTexts = new EditText[4];
        this.mPinEditTexts[0] = view.findViewById(R.id.view_pin_pos_1);
        this.mPinEditTexts[1] = view.findViewById(R.id.view_pin_pos_2);
        this.mPinEditTexts[2] = view.findViewById(R.id.view_pin_pos_3);
        this.mPinEditTexts[3] = view.findViewById(R.id.view_pin_pos_4);

        this.mResetContainer = view.findViewById(R.id.container_reset_pin_code);

        if(mResetContainer != null) {

            // The reset link shows only for actions that check an existing PIN, so it is hidden
            // while activating.
            boolean isVisible = mAction.equals("unlock") || mAction.equals("change_pin") || mAction.equals("deactivate_pin");

            mResetContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        TextView resetButton = view.findViewById(R.id.button_reset_pin_code);

        if(resetButton != null) {

            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    mActivity.showPinCodeResetDialog();
                }
            });
        }

        NumberKeyboardView keyboardView = view.findViewById(R.id.view_keyboard);

        // Without a keyboard view in the layout, no key input reaches this fragment.
        if(keyboardView != null) {

            keyboardView.setOnKeyClickListener(this);
        }

        // Titles are set here on a fresh start and when state is restored.
        init();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_PIN_POS, this.mPos);
        outState.putString(STATE_PIN_1, this.mPin1);
        outState.putString(STATE_PIN_2, this.mPin2);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.mActivity = null;
    }

    /**
     * The title depends on both the action and mPos, so a restored mid-flow state gets the
     * matching prompt. For example, change_pin with mPos 6 shows "choose new".
     */
    private void init() {

        switch (mAction) {
            case "unlock":

                mTitleTextView.setText(R.string.app_lock_pin_text_enter);

            break;
            case "activate_pin":

                if(mPos < 4) {

                    mTitleTextView.setText(R.string.app_lock_pin_text_choose);
                } else {

                    mTitleTextView.setText(R.string.app_lock_pin_text_repeat);
                }

            break;
            case "change_pin":

                if(mPos < 4) {

                    mTitleTextView.setText(R.string.app_lock_pin_text_enter_old);
                } else if(mPos < 8) {

                    mTitleTextView.setText(R.string.app_lock_pin_text_choose_new);
                } else {

                    mTitleTextView.setText(R.string.app_lock_pin_text_repeat_new);
                }

            break;
            case "deactivate_pin":

                mTitleTextView.setText(R.string.app_lock_pin_text_enter);

            break;
        }
    }

    @Override
    public void onValueKeyClick(String value) {

        // An action outside the four cases ignores the key.
        switch (mAction) {
            case "unlock":

                handleCheckKeyClick(value);

            break;
            case "activate_pin":

                handleActivateKeyClick(value);

            break;
            case "change_pin":

                handleChangeKeyClick(value);

            break;
            case "deactivate_pin":

                handleDeactivateKeyClick(value);

            break;
        }
    }

    // Handle unlock
    private void handleCheckKeyClick(String value) {

        // After the fourth digit, more keys are ignored. Only a failed checkPin resets mPos to 0.
        if(mPos > 3) {
            return;
        }

        mPinEditTexts[mPos].setText("*");

        mPin1 += value;
        mPos++;

        if(mPos == 4) {

            checkPin(mPin1);
        }
    }

    // Handle activate new pin code
    private void handleActivateKeyClick(String value) {

        if(mPos <= 3) {

            mPinEditTexts[mPos].setText("*");

            mPin1 += value;
            mPos++;

            // mPos stays at 4, so the next digits go to mPin2 and to box mPos - 4 after the boxes
            // are blanked.
            if(mPos == 4) {

                mTitleTextView.setText(R.string.app_lock_pin_text_repeat);

                clearEditTexts();
            }
        } else if(mPos <= 7) {

            mPinEditTexts[mPos - 4].setText("*");

            mPin2 += value;
            mPos++;

            if(mPos == 8) {

                activatePin(mPin1, mPin2);
            }
        }
    }

    // Handle change pin code
    private void handleChangeKeyClick(String value) {

        if(mPos <= 3) {

            mPinEditTexts[mPos].setText("*");

            mPin1 += value;
            mPos++;

            // A successful checkExistingPin clears mPin1 but leaves mPos at 4, so the new PIN
            // fills mPin1 again, using boxes mPos - 4.
            if(mPos == 4) {

                checkExistingPin(mPin1);
            }
        } else if(mPos <= 7) {

            mPinEditTexts[mPos - 4].setText("*");

            mPin1 += value;
            mPos++;

            if(mPos == 8) {

                mTitleTextView.setText(R.string.app_lock_pin_text_repeat_new);

                clearEditTexts();
            }
        } else if(mPos <= 11) {

            // Trace: old "1234" reaches 4 and is verified; new "5678" takes mPin1 to "5678" and
            // mPos to 8; repeating "5678" fills mPin2 up to mPos 12, and then changePin compares
            // the two.
            mPinEditTexts[mPos - 8].setText("*");

            mPin2 += value;
            mPos++;

            if(mPos == 12) {

                changePin(mPin1, mPin2);
            }
        }
    }

    // Handle deactivate existing pin code
    private void handleDeactivateKeyClick(String value) {

        if(mPos <= 3) {

            mPinEditTexts[mPos].setText("*");

            mPin1 += value;
            mPos++;

            if(mPos == 4) {

                deactivatePin(mPin1);
            }
        }
    }

    @Override
    public void onBackspaceKeyClick() {

        switch (mAction) {
            case "unlock":

                handleCheckBackKeyClick();

            break;
            case "activate_pin":

                handleActivateBackKeyClick();

            break;
            case "change_pin":

                handleChangeBackKeyClick();

            break;
            case "deactivate_pin":

                handleDeactivateBackKeyClick();

            break;
        }
    }

    // Handle unlock back key press
    private void handleCheckBackKeyClick() {

        // Backspace applies only while the first four digits are being typed.
        if(mPos < 0 || mPos >= 4) return;

        // Step back, then truncate to the new length. For mPos 3 and "123", this gives mPos 2,
        // "12" and box 2 cleared. At 0, mPos stays 0 and only box 0 is cleared.
        if(mPos > 0) mPos--;

        mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";

        mPinEditTexts[mPos].setText("");
    }

    // Handle activate pin code back key press
    private void handleActivateBackKeyClick() {

        if(mPos >= 0 && mPos < 4) {

            if(mPos > 0) mPos--;

            mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";

            mPinEditTexts[mPos].setText("");
        } else if(mPos >= 4 && mPos < 8) {

            // The floor is 4, so backspace never reaches back into the first entry; at mPos 4 it
            // only clears box 0.
            if(mPos > 4) mPos--;

            mPin2 = mPos > 4 ? mPin2.substring(0, mPos - 4) : "";

            mPinEditTexts[mPos - 4].setText("");
        }
    }

    // Handle change pin code back key press
    private void handleChangeBackKeyClick() {

        if(mPos >= 0 && mPos < 4) {

            if(mPos > 0) mPos--;

            mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";

            mPinEditTexts[mPos].setText("");
        } else if(mPos >= 4 && mPos < 8) {

            if(mPos > 4) mPos--;

            // mPin1 is cut to mPos - 4 because in this phase it holds only the new PIN's digits.
            mPin1 = mPos > 4 ? mPin1.substring(0, mPos - 4) : "";

            mPinEditTexts[mPos - 4].setText("");
        } else if(mPos >= 8 && mPos < 12) {

            // The floor is 8, which keeps the verified old PIN and the new PIN intact.
            if(mPos > 8) mPos--;

            mPin2 = mPos > 8 ? mPin2.substring(0, mPos - 8) : "";

            mPinEditTexts[mPos - 8].setText("");
        }
    }

    // Handle deactivate pin code back key press
    private void handleDeactivateBackKeyClick() {

        if(mPos < 0 || mPos >= 4) return;

        if(mPos > 0) mPos--;

        mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";

        mPinEditTexts[mPos].setText("");
    }

    /**
     * On success the state is left as it is for the host. On failure the digits and mPos are reset
     * so the user can retry from box 0.
     */
    public void checkPin(String pin) {

        if(pin.equals(mPin)) {

            mActivity.onPinCheckSuccess();
        } else {

            mActivity.showPinCodeIncorrectErrorDialog();

            clearEditTexts();

            mPin1 = "";

            mPos = 0;
        }
    }

    /**
     * A mismatch restarts activation from the "choose" phase, with both entries cleared and mPos
     * at 0.
     */
    public void activatePin(String pin1, String pin2) {

        if(pin1.equals(pin2)) {

            mActivity.onPinActivateSuccess(pin1);
        } else {

            mActivity.showPinCodeNotMatchingErrorDialog();

            mTitleTextView.setText(R.string.app_lock_pin_text_choose);

            clearEditTexts();

            mPin1 = "";
            mPin2 = "";

            mPos = 0;
        }
    }

    /**
     * On a match the reset link is hidden and the title moves to "choose new". mPos stays at 4,
     * which advances the flow to the new-PIN phase. On a mismatch, old-PIN entry restarts.
     */
    public void checkExistingPin(String pin) {

        if(pin.equals(mPin)) {

            mTitleTextView.setText(R.string.app_lock_pin_text_choose_new);

            clearEditTexts();

            mResetContainer.setVisibility(View.GONE);

            mPin1 = "";
        } else {

            mActivity.showPinCodeIncorrectErrorDialog();

            clearEditTexts();

            mPin1 = "";

            mPos = 0;
        }
    }

    /**
     * A mismatch sets mPos back to 4 rather than 0, so the user chooses the new PIN again without
     * entering the old one again.
     */
    public void changePin(String pin1, String pin2) {

        if(pin1.equals(pin2)) {

            mActivity.onPinChangeSuccess(pin1);
        } else {

            mActivity.showPinCodeNotMatchingErrorDialog();

            mTitleTextView.setText(R.string.app_lock_pin_text_choose_new);

            clearEditTexts();

            mPin1 = "";
            mPin2 = "";

            mPos = 4;
        }
    }

    /**
     * Same check as checkPin, except that success reports deactivation.
     */
    public void deactivatePin(String pin) {

        if(pin.equals(mPin)) {

            mActivity.onPinDeactivateSuccess();
        } else {

            mActivity.showPinCodeIncorrectErrorDialog();

            clearEditTexts();

            mPin1 = "";

            mPos = 0;
        }
    }

    /**
     * Clears only the boxes; callers reset mPin1, mPin2 and mPos themselves.
     */
    public void clearEditTexts() {

        for(EditText editText : mPinEditTexts) {

            editText.setText("");
        }
    }
}
