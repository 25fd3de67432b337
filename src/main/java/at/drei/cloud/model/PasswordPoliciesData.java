/*
 * Holds a password policy made of minimum length, allowed character types and three reject flags,
 * identified by one of two fixed ids. Converters turns the character types into a single string
 * and back, using StringUtils to split and join the pieces. Each name is uppercased or lowercased
 * with Locale.ROOT to match the enum constants.
 */
package at.drei.cloud.model;

import at.drei.cloud.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PasswordPoliciesData {
    /**
     * The two fixed ids tell the encryption policy and the shares policy apart when both are
     * stored.
     */
    public static final long ENCRYPTION_PASSWORD_POLICIES_ID = 1;
    public static final long SHARES_PASSWORD_POLICIES_ID = 2;

    /**
     * Minimum length defaults to 0 and is not range-checked.
     */
    private int mMinLength = 0;
    /**
     * Starts as null, distinct from an empty list, until setCharacterTypes runs.
     */
    private List<CharacterType> mCharacterTypes;
    private boolean mRejectUserInfo = false;
    private boolean mRejectKeyboardPatterns = false;
    private boolean mRejectDictionaryWords = false;

    private long mId;

    public long getId() {
        return mId;
    }
    public void setId(long value) {
        this.mId = value;
    }

    public int getMinLength() {
        return mMinLength;
    }
    public void setMinLength(int value) {
        this.mMinLength = value;
    }

    public List<CharacterType> getCharacterTypes() {
        return mCharacterTypes;
    }
    public void setCharacterTypes(List<CharacterType> value) {
        this.mCharacterTypes = value;
    }

    public boolean getRejectUserInfo() {
        return mRejectUserInfo;
    }
    public void setRejectUserInfo(boolean value) {
        this.mRejectUserInfo = value;
    }

    public boolean getRejectKeyboardPatterns() {
        return mRejectKeyboardPatterns;
    }
    public void setRejectKeyboardPatterns(boolean value) { this.mRejectKeyboardPatterns = value; }

    public boolean getRejectDictionaryWords() {
        return mRejectDictionaryWords;
    }
    public void setRejectDictionaryWords(boolean value) { this.mRejectDictionaryWords = value; }

    public static class Converters {
        public List<CharacterType> serializeCharacterTypes(String value) {
            // Null input gives null, and an empty string gives an empty list, so the two cases
            // stay apart.
            if (value == null) {
                return null;
            }
            if (value.isEmpty()) {
                return new ArrayList<>();
            }

            List<CharacterType> characterTypes = new ArrayList<>();
            String[] parts = StringUtils.split(value);
            for (String part : parts) {
                // Uppercasing with Locale.ROOT keeps the result independent of the device locale;
                // for example "numeric" becomes NUMERIC, while an unknown piece makes valueOf
                // throw IllegalArgumentException.
                characterTypes.add(CharacterType.valueOf(part.toUpperCase(Locale.ROOT)));
            }
            return characterTypes;
        }

        /**
         * Does the reverse of serializeCharacterTypes: a null list gives null, otherwise each
         * constant's name is lowercased and the pieces are joined.
         */
        public String deserializeCharacterTypes(List<CharacterType> characterTypes) {
            if (characterTypes == null) {
                return null;
            }

            String[] parts = new String[characterTypes.size()];
            for (int i = 0; i < characterTypes.size(); i++) {
                // For example, [NUMERIC, SPECIAL] becomes "numeric" and "special" before
                // StringUtils.join combines them.
                parts[i] = characterTypes.get(i).name().toLowerCase(Locale.ROOT);
            }
            return StringUtils.join(parts);
        }
    }

    /**
     * The lowercase form of each constant name is the text the converters read and write.
     */
    public enum CharacterType {
        ALPHA,
        LOWERCASE,
        UPPERCASE,
        NUMERIC,
        SPECIAL
    }
}
