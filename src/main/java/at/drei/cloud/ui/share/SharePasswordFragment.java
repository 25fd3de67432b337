/*
 * Provides the screen body where the user types a share password and sees, with each keystroke,
 * which policy rules it meets. It takes its presenter from the hosting SharePasswordActivity and
 * builds a PasswordValidator from the policies and user data the presenter supplies. Validation
 * re-runs on each text change and on start to mark the rule rows. Tapping the done action runs the
 * full check, which either shows an error dialog through the activity or hands the password to the
 * presenter. onCreate relies on onAttach having stored the activity.
 */
package at.drei.cloud.ui.share;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.ui.PasswordRulesView;
import at.drei.cloud.util.PasswordValidator;
import at.drei.cloud.util.UiUtils;

public class SharePasswordFragment extends Fragment implements TextWatcher {

    /**
     * These keys are filled by SharePasswordActivity.showFragment.
     */
    public static final String BUNDLE_KEY_IS_PASSWORD_REQUIRED = "is_password_required";
    public static final String BUNDLE_KEY_PASSWORD = "password";

    private SharePasswordActivity mActivity;

    private SharePasswordContract.Presenter mPresenter;

    private BrandingHelper mBrandingHelper;

    private EditText mPasswordView;
    private PasswordRulesView mPasswordRulesView;

    private PasswordValidator mPasswordValidator;

    private boolean mIsPasswordRequired;
    private String mPassword;

    private PasswordPoliciesData mPasswordPoliciesData;
    private UserData mUserData;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // Any other host fails fast with a ClassCastException naming the required class,
            // because the fragment calls the activity's getPresenter and showErrorDialog.
            mActivity = (SharePasswordActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + SharePasswordActivity.class.getName());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity creates its presenter before its own super.onCreate, so the presenter is
        // already set here even when the fragment is being restored.
        mPresenter = mActivity.getPresenter();

        mBrandingHelper = mPresenter.getBrandingHelper();

        Bundle arguments = getArguments();
        if (arguments != null) {
            mIsPasswordRequired = arguments.getBoolean(BUNDLE_KEY_IS_PASSWORD_REQUIRED, false);
            // getString with a default also turns an explicitly null password into an empty
            // string. Without arguments, the flag stays false and the password stays null.
            mPassword =  arguments.getString(BUNDLE_KEY_PASSWORD, "");
        }

        mPasswordPoliciesData = mPresenter.getPasswordPoliciesData();
        mUserData = mPresenter.getUserData();

        // One validator is built here and reused for both the live rule display and the final
        // check on done.
        mPasswordValidator = new PasswordValidator(mPasswordPoliciesData, mUserData);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_password, container, false);

        setHasOptionsMenu(true);

        mPasswordView = (EditText) view.findViewById(R.id.view_password);
        mPasswordRulesView = (PasswordRulesView) view.findViewById(R.id.view_password_rules);

        // On recreation the EditText restores the typed text itself, so the field is seeded from
        // the arguments only on a fresh start, and the rule rows are configured only then as well.
        if (savedInstanceState == null) {
            mPasswordView.setText(mPassword);

            initPasswordRulesView();
        }

        // The watcher is attached after the text is seeded, so the initial setText does not
        // trigger an update; onStart refreshes the rules instead.
        mPasswordView.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        setViewColors();

        // Refreshing on start also covers text restored after recreation.
        updatePasswordRulesView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_share_password_action, menu);

        setMenuIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                attemptSetPassword();
                return true;

            default:
                // Returning false lets the activity handle other items, such as up navigation.
                return false;
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Each edit re-validates the whole text and refreshes every rule row.
        updatePasswordRulesView();
    }

    private void initPasswordRulesView() {
        // The length row shows only for a positive minimum length. Every character-type row is
        // hidden first and then shown for each type the policy lists, so a policy with no types
        // leaves them all hidden.
        mPasswordRulesView.showLengthRequirement(mPasswordPoliciesData.getMinLength() > 0);
        mPasswordRulesView.setLengthRequirement(mPasswordPoliciesData.getMinLength());

        mPasswordRulesView.showLetterRequirement(false);
        mPasswordRulesView.showUpperCaseLetterRequirement(false);
        mPasswordRulesView.showLowerCaseLetterRequirement(false);
        mPasswordRulesView.showNumericCharacterRequirement(false);
        mPasswordRulesView.showSpecialCharacterRequirement(false);
        for (PasswordPoliciesData.CharacterType characterType : mPasswordPoliciesData.getCharacterTypes()) {
            switch (characterType) {
                case ALPHA:
                    mPasswordRulesView.showLetterRequirement(true);
                    break;

                case UPPERCASE:
                    mPasswordRulesView.showUpperCaseLetterRequirement(true);
                    break;

                case LOWERCASE:
                    mPasswordRulesView.showLowerCaseLetterRequirement(true);
                    break;

                case NUMERIC:
                    mPasswordRulesView.showNumericCharacterRequirement(true);
                    break;

                case SPECIAL:
                    mPasswordRulesView.showSpecialCharacterRequirement(true);
                    break;

                default:
                    break;
            }
        }
    }

    private void updatePasswordRulesView() {
        String password = mPasswordView.getText().toString();
        // Rows take one of three values: 1 for met, -1 for not met and 0 for neutral. An empty
        // field resets every row to neutral instead of marking all rules as failed.
        if (!password.isEmpty()) {
            PasswordValidator.Result result = mPasswordValidator.validate(password);

            mPasswordRulesView.setLengthRequirementSatisfied(
                    isRuleSatisfied(result.lengthSatisfied));
            mPasswordRulesView.setLetterRequirementSatisfied(
                    isRuleSatisfied(result.containsLetterSatisfied));
            mPasswordRulesView.setUpperCaseLetterRequirementSatisfied(
                    isRuleSatisfied(result.containsUpperCaseLetterSatisfied));
            mPasswordRulesView.setLowerCaseLetterRequirementSatisfied(
                    isRuleSatisfied(result.containsLowerCaseLetterSatisfied));
            mPasswordRulesView.setNumericCharacterRequirementSatisfied(
                    isRuleSatisfied(result.containsNumericCharacterSatisfied));
            mPasswordRulesView.setSpecialCharacterRequirementSatisfied(
                    isRuleSatisfied(result.containsSpecialCharacterSatisfied));
        } else {
            mPasswordRulesView.setLengthRequirementSatisfied(0);
            mPasswordRulesView.setLetterRequirementSatisfied(0);
            mPasswordRulesView.setUpperCaseLetterRequirementSatisfied(0);
            mPasswordRulesView.setLowerCaseLetterRequirementSatisfied(0);
            mPasswordRulesView.setNumericCharacterRequirementSatisfied(0);
            mPasswordRulesView.setSpecialCharacterRequirementSatisfied(0);
        }
    }

    private void attemptSetPassword() {
        String password = mPasswordView.getText().toString();
        // Checks run in a fixed order, and only the first failure is reported. An empty field is
        // accepted only when no password is required, and is then passed on as an empty string. A
        // non-empty text must meet all six composition rules, or the generic too-weak message
        // shows. After that, illegal characters, user info and keyboard patterns are checked in
        // that order. For example, a password that meets all the rules but contains both user info
        // and a keyboard pattern reports only the user info error.
        if (!mIsPasswordRequired && password.isEmpty()) {
            mPresenter.handleSetPassword(password);
        } else if (password.isEmpty()) {
            mActivity.showErrorDialog(R.string.password_error_title,
                    R.string.password_error_message_empty_password);
        } else {
            PasswordValidator.Result result = mPasswordValidator.validate(password);

            // Every flag must be true here, so any rule the validator reports as unmet blocks the
            // password, whether or not its row is shown.
            boolean isValid =
                    result.lengthSatisfied &&
                            result.containsLetterSatisfied &&
                            result.containsUpperCaseLetterSatisfied &&
                            result.containsLowerCaseLetterSatisfied &&
                            result.containsNumericCharacterSatisfied &&
                            result.containsSpecialCharacterSatisfied;

            if (!isValid) {
                mActivity.showErrorDialog(R.string.password_error_title,
                        R.string.password_error_message_too_weak);
            } else {
                if (!result.containsNoIllegalCharacterSatisfied) {
                    mActivity.showErrorDialog(R.string.password_error_title,
                            R.string.password_error_message_contains_illegal_character);
                } else if (!result.containsNoUserInfoSatisfied) {
                    mActivity.showErrorDialog(R.string.password_error_title,
                            R.string.password_error_message_contains_user_info);
                } else if (!result.containsNoKeyboardPatternSatisfied) {
                    mActivity.showErrorDialog(R.string.password_error_title,
                            R.string.password_error_message_contains_keyboard_pattern);
                } else {
                    mPresenter.handleSetPassword(password);
                }
            }
        }
    }

    private void setMenuIconColor(final Menu menu) {
        int toolBarTextAndIconColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuIconColor(menu, toolBarTextAndIconColor);
    }

    private void setViewColors() {
        int accentColor = mBrandingHelper.getAccentColor();

        // Focus is requested on every start, so the password field is active whenever the screen
        // reappears.
        mPasswordView.requestFocus();
        UiUtils.setEditTextBgColor(mPasswordView, accentColor);
    }

    private static int isRuleSatisfied(boolean satisfied) {
        // This yields only 1 or -1; 0 is reserved for the empty field in updatePasswordRulesView.
        return satisfied ? 1 : -1;
    }

}
