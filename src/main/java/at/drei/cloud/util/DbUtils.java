/*
 * Builds text for SQL selection clauses: comma-separated quoted value lists for IN-style clauses,
 * and LIKE patterns with wildcards escaped.
 */
package at.drei.cloud.util;

public class DbUtils {

    /**
     * Wraps each element in single quotes and joins them with commas, so ("a", "b") gives
     * "'a','b'" and no elements give an empty string. Element text is inserted unchanged.
     */
    public static String toSelectionString(String... elements) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < elements.length; i++) {
            builder.append("'");
            builder.append(elements[i]);
            builder.append("'");

            if (i < elements.length - 1) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    /**
     * Same format for ints, so (1, 2) yields "'1','2'".
     */
    public static String toSelectionString(int... elements) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < elements.length; i++) {
            builder.append("'");
            builder.append(elements[i]);
            builder.append("'");

            if (i < elements.length - 1) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    /**
     * Prefixes the LIKE wildcards % and _, and the backslash itself, with a backslash so they match
     * literally. The query must
     * declare ESCAPE '\' for this to apply.
     */
    public static String escapeString(String input) {
        StringBuilder result = new StringBuilder();

        // Example: "50%_a" becomes "50\%\_a".
        for (Character character : input.toCharArray()) {
            if (character == '%' || character == '_' || character == '\\') {
                result.append('\\');
            }
            result.append(character);
        }

        return result.toString();
    }

}
