/*
 * Lets a user without encryption choose a new encryption password, typed twice, and checks it
 * against the password policies before handing it to the presenter for key pair generation. In
 * onCreate the fragment pulls branding, policy and user data from the activity's presenter and
 * builds one PasswordValidator from them. That validator drives both the live rule checklist,
 * refreshed on every edit of the first field and on each onStart, and the final check when done is
 * pressed. The submit checks run in a fixed order, and the first failure is shown as an error
 * dialog through the activity.
 */
package at.drei.cloud.ui.crypto;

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

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.ui.PasswordRulesView;
import at.drei.cloud.util.PasswordValidator;
import at.drei.cloud.util.UiUtils;

import java.util.Objects;
import java.util.List;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public class EncryptSetPasswordFragment extends EncryptSetupFragment implements
        TextWatcher {
    /* UI elements */
    private EditText mPasswordView1;
    private EditText mPasswordView2;
    private PasswordRulesView mPasswordRulesView;

    private UserData mUserData;
    private PasswordPoliciesData mPasswordPoliciesData;

    private PasswordValidator mPasswordValidator;

    private BrandingHelper mBrandingHelper;

    private EncryptSetupContract.Presenter mPresenter;

    private EncryptSetupActivity mActivity;

    public EncryptSetPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast ties this fragment to EncryptSetupActivity; any other host fails here with
            // a ClassCastException that names the context.
            mActivity = (EncryptSetupActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    EncryptSetupActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();
        // Policies are fetched once per fragment creation; both the visible rules and every
        // validation use this same snapshot.
        mPasswordPoliciesData = mPresenter.getPasswordPoliciesData();
        mUserData = mPresenter.getUserData();

        // User data is passed in alongside the policies; the result's containsNoUserInfoSatisfied
        // flag is checked on submit.
        mPasswordValidator = new PasswordValidator(mPasswordPoliciesData, mUserData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_encrypt_set_password,
                container, false);

        setHasOptionsMenu(true);

        mPasswordView1 = (EditText) view.findViewById(R.id.view_password_1);
        mPasswordView2 = (EditText) view.findViewById(R.id.view_password_2);
        mPasswordRulesView = (PasswordRulesView) view.findViewById(R.id.view_password_rules);

        // When savedInstanceState is non-null, initPasswordRulesView is skipped, so which rules
        // appear after recreation depends on PasswordRulesView's own state handling.
        if (savedInstanceState == null) {
            initPasswordRulesView();
        }

        // Only the first field is watched, so typing in the confirmation field never changes the
        // checklist; whether the two entries match is checked only on submit.
        mPasswordView1.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        setViewColors();

        // Refresh the state of the password rules view.
        updatePasswordRulesView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_crypto_action, menu);

        setMenuIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                attemptGenerateKeyPair();
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit, including deleting back to an empty field, which resets the
        // checklist to its neutral state.
        updatePasswordRulesView();
    }

    /**
     * Left empty because this screen reports its own failures as dialogs in attemptGenerateKeyPair
     * rather than inline.
     */
    @Override
    public void showError(int messageId) {
    }

    private void initPasswordRulesView() {
        // The length rule is shown only for a positive minimum; for example, a minLength of 0
        // hides it while 0 is still passed to setLengthRequirement.
        mPasswordRulesView.showLengthRequirement(mPasswordPoliciesData.getMinLength() > 0);
        mPasswordRulesView.setLengthRequirement(mPasswordPoliciesData.getMinLength());

        // All character-type rules are hidden first so that only the types the policy lists are
        // switched back on below; an empty list leaves all five hidden.
        mPasswordRulesView.showLetterRequirement(false);
        mPasswordRulesView.showUpperCaseLetterRequirement(false);
        mPasswordRulesView.showLowerCaseLetterRequirement(false);
        mPasswordRulesView.showNumericCharacterRequirement(false);
        mPasswordRulesView.showSpecialCharacterRequirement(false);

        /* Set up password rules view with actual set of password requirements. */
        List<PasswordPoliciesData.CharacterType> characterTypes =
                mPasswordPoliciesData.getCharacterTypes();

        for (PasswordPoliciesData.CharacterType characterType : characterTypes) {
            // A duplicate type just shows the same rule again, and any type not matched by these
            // cases shows nothing.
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
            }
        }
    }

    private void updatePasswordRulesView() {
        String password = mPasswordView1.getText().toString();

        // An empty field resets every rule to the neutral code 0 instead of marking the rules as
        // failed.
        if (!password.isEmpty()) {
            // Each result flag becomes 1 or -1 through isRuleSatisfied. For example,
            // lengthSatisfied false sets the length rule to -1, while true sets it to 1.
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
            /* If password is empty, reset all rules. */
            mPasswordRulesView.setLengthRequirementSatisfied(0);
            mPasswordRulesView.setLetterRequirementSatisfied(0);
            mPasswordRulesView.setUpperCaseLetterRequirementSatisfied(0);
            mPasswordRulesView.setLowerCaseLetterRequirementSatisfied(0);
            mPasswordRulesView.setNumericCharacterRequirementSatisfied(0);
            mPasswordRulesView.setSpecialCharacterRequirementSatisfied(0);
        }
    }

    /**
     * Maps a rule result to the view's three-state code: true gives 1 and false gives -1. The
     * value 0 is used only for the empty-password reset.
     */
    private static int isRuleSatisfied(boolean ruleSatisfied) {
        return ruleSatisfied ? 1 : -1;
    }

    private void attemptGenerateKeyPair() {
        // Store values at the time of the key pair generation attempt.
        String password1 = mPasswordView1.getText().toString();
        String password2 = mPasswordView2.getText().toString();

        // Error message resource.
        int errorMessageRes;

        // Empty input is caught before validation so the user sees a specific message instead of
        // the generic too-weak one.
        if (password1.isEmpty()) {
            errorMessageRes = R.string.password_error_message_empty_password;

            mActivity.showErrorDialog(R.string.password_error_title, errorMessageRes);
            return;
        }

        // Check if password is valid.
        PasswordValidator.Result result = mPasswordValidator.validate(password1);

        // All six composition flags must be true, including those whose rules are hidden. Any
        // single failure gives the same too-weak message, while the checklist shows which rule
        // failed.
        boolean passwordValid = result.lengthSatisfied &&
                result.containsLetterSatisfied &&
                result.containsUpperCaseLetterSatisfied &&
                result.containsLowerCaseLetterSatisfied &&
                result.containsNumericCharacterSatisfied &&
                result.containsSpecialCharacterSatisfied;

        if (!passwordValid) {
            errorMessageRes = R.string.password_error_message_too_weak;

            mActivity.showErrorDialog(R.string.password_error_title, errorMessageRes);
            return;
        }

        // After the strength check, the remaining checks run in a fixed order: illegal characters,
        // user info, keyboard pattern, then confirmation. Each failure shows an error dialog and
        // ends the attempt, so only the first failure is reported.
        if (!result.containsNoIllegalCharacterSatisfied) {
            errorMessageRes = R.string.password_error_message_contains_illegal_character;

            mActivity.showErrorDialog(R.string.password_error_title, errorMessageRes);

            return;
        }

        if (!result.containsNoUserInfoSatisfied) {
            errorMessageRes = R.string.password_error_message_contains_user_info;

            mActivity.showErrorDialog(R.string.password_error_title, errorMessageRes);

            return;
        }

        if (!result.containsNoKeyboardPatternSatisfied) {
            errorMessageRes = R.string.password_error_message_contains_keyboard_pattern;

            mActivity.showErrorDialog(R.string.password_error_title, errorMessageRes);

            return;
        }

        // Check if both password are equal.
        if (!Objects.equals(password1, password2)) {
            // The match is checked last, so a weak password gets a strength message even when the
            // two entries differ.
            errorMessageRes = R.string.password_error_message_compare_passwords;

            mActivity.showErrorDialog(R.string.password_error_title, errorMessageRes);
            return;
        }

        // Reached only when every check passes; the presenter then opens a non-cancelable progress
        // dialog and requests key pair generation.
        mPresenter.executeSetEncryptionPassword(password1);
    }

    private void setMenuIconColor(Menu menu) {
        int iconColor = mBrandingHelper.getToolBarIconTextColor();

        UiUtils.setToolbarMenuIconColor(menu, iconColor);
    }

    private void setViewColors() {
        int themeColor = mBrandingHelper.getAccentColor();

        // The second field is handled first and the first field is focused last, so the first
        // field ends up holding focus after each onStart.
        mPasswordView2.requestFocus();

        UiUtils.setEditTextBgColor(mPasswordView2, themeColor);

        mPasswordView1.requestFocus();

        UiUtils.setEditTextBgColor(mPasswordView1, themeColor);
    }
}
