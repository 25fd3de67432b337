/*
 * Static helpers for comma-joined lists, repeated trimming of one character, occurrence counting,
 * truthy-string checks and random alphanumeric strings; none keep state.
 */
package at.drei.cloud.util;

import java.security.SecureRandom;

public class StringUtils {
    private static final String RANDOM_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String concat(String... strings) {
        StringBuilder sb = new StringBuilder();
        for(String s : strings) sb.append(s);
        return sb.toString();
    }

    /**
     * join and split are not exact inverses: items are not escaped, and String.split drops
     * trailing empty items, so joining a and an empty string gives a, which splits back to just a.
     */
    public static String join(String[] strings) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < strings.length; i++){
            sb.append(strings[i]);
            if(i < strings.length - 1)
                sb.append(",");
        }
        return sb.toString();
    }

    public static String[] split(String s) {
        return s != null ? s.split(",") : new String[] {};
    }

    public static String trimStart(String s, char ch) {
        if(s == null) return null;
        // Removes every leading copy, so //a with '/' becomes a, and a string made only of that
        // character becomes empty.
        while (s.length() > 0 && s.indexOf(ch) == 0) {
            s = s.length() > 1 ? s.substring(1) : "";
        }
        return s;
    }

    public static String trimEnd(String s, char ch) {
        if(s == null) return null;
        while (s.length() > 0 && s.lastIndexOf(ch) == s.length() - 1) {
            s = s.length() > 1 ? s.substring(0, s.length() - 1) : "";
        }
        return s;
    }

    public static boolean contains(String[] sArray, String value) {
        if(sArray == null || value == null) return false;
        for(String s: sArray) {
            if(s != null && s.equals(value)) return true;
        }
        return false;
    }

    /**
     * Case-sensitive: only exactly true or 1 count, so TRUE yields false.
     */
    public static boolean isTrue(String value) {
        return value != null && !value.isEmpty() && (value.equals("true") || value.equals("1"));
    }

    /**
     * Returns -1 for null. Example a,b, with ',': the search finds index 1, resumes at 2, finds 3,
     * then stops at the last index, giving 2.
     */
    public static int count(String s, char ch) {
        if(s == null) return -1;
        int lastIndex = -1;
        int count = 0;
        do {
            lastIndex++;
            lastIndex = s.indexOf(ch, lastIndex);
            if(lastIndex >= 0){
                count++;
            }
        } while(lastIndex >= 0 && lastIndex < s.length() - 1);
        return count;
    }

    public static String generateRandomString(int length) {
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARACTERS.charAt(rnd.nextInt(RANDOM_CHARACTERS.length())));
        return sb.toString();
    }
}
