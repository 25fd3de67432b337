/*
 * Converts between bytes or strings and Base64 text through okio's ByteString.
 */
package at.drei.cloud.util;

import okio.ByteString;

public class EncodingUtils {

    public static String encodeBase64(byte[] bytes) {
        return ByteString.of(bytes).base64();
    }

    /**
     * ByteString.decodeBase64 returns null for text that is not valid Base64, and that null is
     * passed on.
     */
    public static byte[] decodeBase64(String encoded) {
        ByteString bytes = ByteString.decodeBase64(encoded);

        return bytes != null ? bytes.toByteArray() : null;
    }

    /**
     * Uses the platform default charset, as decodeBase64String does, so both directions must run
     * under the same default to round-trip.
     */
    public static String encodeBase64String(String plain) {
        byte[] bytes = plain != null ? plain.getBytes() : null;

        return encodeBase64(bytes);
    }

    public static String decodeBase64String(String encoded) {
        byte[] decoded = decodeBase64(encoded);
        String string = null;

        if (decoded != null) {
            string = new String(decoded);
        }

        return string;
    }

}
