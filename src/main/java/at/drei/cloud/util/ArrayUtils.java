/*
 * Joins arrays of strings or chars and turns varargs of strings or longs into lists. The concat
 * overloads share one null rule: they return null only when both inputs are null, and otherwise
 * hand back the non-null array itself rather than a copy.
 */
package at.drei.cloud.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    /**
     * When exactly one side is null, the other array is returned as is, so the caller shares that
     * array with whoever passed it in.
     */
    public static String[] concat(String[] a, String[] b) {
        if (a == null && b == null) {
            return null;

        } else if (a != null && b == null) {
            return a;

        } else if (a == null && b != null) {
            return b;

        } else {
            int aLen = a.length;
            int bLen = b.length;

            String[] c = new String[aLen + bLen];
            System.arraycopy(a, 0, c, 0, aLen);
            System.arraycopy(b, 0, c, aLen, bLen);

            return c;
        }
    }

    public static char[] concat(char[] a, char[] b) {
        if (a == null && b == null) {
            return null;

        } else if (a != null && b == null) {
            return a;

        } else if (a == null && b != null) {
            return b;

        } else {
            int aLen = a.length;
            int bLen = b.length;

            char[] c = new char[aLen + bLen];
            System.arraycopy(a, 0, c, 0, aLen);
            System.arraycopy(b, 0, c, aLen, bLen);

            return c;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array: add and remove throw, and set
     * writes through to the array.
     */
    public static List<String> toList(String... array) {
        return Arrays.asList(array);
    }

    /**
     * Each long is boxed into a new, growable ArrayList, so (3, 7) gives [3, 7].
     */
    public static List<Long> toList(long... array) {
        List<Long> result = new ArrayList<>(array.length);

        for (long value : array) {
            result.add(value);
        }

        return result;
    }

}
