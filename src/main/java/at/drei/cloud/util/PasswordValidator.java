package at.drei.cloud.util;

import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks a password against a set of password policies. A character-type rule that the policies
 * do not ask for, and a reject rule that they do not switch on, always counts as satisfied.
 */
public class PasswordValidator {

    /**
     * Keyboard rows and the digit row, read left to right. A run of KEYBOARD_PATTERN_LENGTH keys
     * along one of them, in either direction, is a keyboard pattern.
     */
    private static final String[] KEYBOARD_ROWS = new String[] {
            "1234567890",
            "qwertzuiop",
            "qwertyuiop",
            "asdfghjkl",
            "yxcvbnm",
            "zxcvbnm"
    };
    private static final int KEYBOARD_PATTERN_LENGTH = 4;

    /**
     * Parts of the user's data shorter than this are not looked for in the password.
     */
    private static final int USER_INFO_MIN_LENGTH = 3;

    /**
     * Outcome of one check. Every field is true when its rule is met.
     */
    public static class Result {
        public boolean lengthSatisfied;
        public boolean containsLetterSatisfied;
        public boolean containsUpperCaseLetterSatisfied;
        public boolean containsLowerCaseLetterSatisfied;
        public boolean containsNumericCharacterSatisfied;
        public boolean containsSpecialCharacterSatisfied;
        public boolean containsNoIllegalCharacterSatisfied;
        public boolean containsNoUserInfoSatisfied;
        public boolean containsNoKeyboardPatternSatisfied;
    }

    private final PasswordPoliciesData mPasswordPolicies;
    private final UserData mUserData;

    /**
     * @param userData The signed-in user, whose names must not appear in the password. May be
     *                 null, then the user info rule is always met.
     */
    public PasswordValidator(PasswordPoliciesData passwordPolicies, UserData userData) {
        mPasswordPolicies = passwordPolicies;
        mUserData = userData;
    }

    public Result validate(String password) {
        List<PasswordPoliciesData.CharacterType> characterTypes = mPasswordPolicies.getCharacterTypes();
        if (characterTypes == null) {
            characterTypes = new ArrayList<>();
        }

        boolean hasLetter = false;
        boolean hasUpperCase = false;
        boolean hasLowerCase = false;
        boolean hasNumeric = false;
        boolean hasSpecial = false;
        boolean hasIllegal = false;

        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isISOControl(c)) {
                hasIllegal = true;
            } else if (Character.isLetter(c)) {
                hasLetter = true;
                hasUpperCase |= Character.isUpperCase(c);
                hasLowerCase |= Character.isLowerCase(c);
            } else if (Character.isDigit(c)) {
                hasNumeric = true;
            } else if (!Character.isWhitespace(c)) {
                hasSpecial = true;
            }
        }

        Result result = new Result();
        result.lengthSatisfied = password.length() >= mPasswordPolicies.getMinLength();
        result.containsLetterSatisfied = hasLetter
                || !characterTypes.contains(PasswordPoliciesData.CharacterType.ALPHA);
        result.containsUpperCaseLetterSatisfied = hasUpperCase
                || !characterTypes.contains(PasswordPoliciesData.CharacterType.UPPERCASE);
        result.containsLowerCaseLetterSatisfied = hasLowerCase
                || !characterTypes.contains(PasswordPoliciesData.CharacterType.LOWERCASE);
        result.containsNumericCharacterSatisfied = hasNumeric
                || !characterTypes.contains(PasswordPoliciesData.CharacterType.NUMERIC);
        result.containsSpecialCharacterSatisfied = hasSpecial
                || !characterTypes.contains(PasswordPoliciesData.CharacterType.SPECIAL);
        result.containsNoIllegalCharacterSatisfied = !hasIllegal;
        result.containsNoUserInfoSatisfied = !mPasswordPolicies.getRejectUserInfo()
                || !containsUserInfo(password);
        result.containsNoKeyboardPatternSatisfied = !mPasswordPolicies.getRejectKeyboardPatterns()
                || !containsKeyboardPattern(password);
        return result;
    }

    /**
     * Looks, ignoring case, for the first name, last name, username, e-mail address and the local
     * part of the e-mail address.
     */
    private boolean containsUserInfo(String password) {
        if (mUserData == null) {
            return false;
        }

        String email = mUserData.getEMail();
        String emailLocalPart = null;
        if (email != null && email.indexOf('@') > 0) {
            emailLocalPart = email.substring(0, email.indexOf('@'));
        }

        String lowerPassword = password.toLowerCase(Locale.ROOT);
        String[] userInfos = new String[] {
                mUserData.getFirstName(),
                mUserData.getLastName(),
                mUserData.getUsername(),
                email,
                emailLocalPart
        };
        for (String userInfo : userInfos) {
            if (userInfo != null && userInfo.length() >= USER_INFO_MIN_LENGTH
                    && lowerPassword.contains(userInfo.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsKeyboardPattern(String password) {
        String lowerPassword = password.toLowerCase(Locale.ROOT);
        for (String row : KEYBOARD_ROWS) {
            String reversedRow = new StringBuilder(row).reverse().toString();
            for (int i = 0; i + KEYBOARD_PATTERN_LENGTH <= row.length(); i++) {
                if (lowerPassword.contains(row.substring(i, i + KEYBOARD_PATTERN_LENGTH))
                        || lowerPassword.contains(reversedRow.substring(i, i + KEYBOARD_PATTERN_LENGTH))) {
                    return true;
                }
            }
        }
        return false;
    }
}
