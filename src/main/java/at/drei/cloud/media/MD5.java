package at.drei.cloud.media;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a file against the MD5 hash stored for its node.
 */
public class MD5 {
    private static final String LOG_TAG = MD5.class.getSimpleName();

    private MD5() {
    }

    /**
     * @param md5  the expected hash as hex digits (either case)
     * @param file the file to check
     * @return true only if the file's MD5 equals md5; false for a missing hash or an unreadable
     * file.
     */
    public static boolean checkMD5(String md5, File file) {
        if (TextUtils.isEmpty(md5) || file == null) {
            Log.e(LOG_TAG, "MD5 string empty or file null");
            return false;
        }

        String calculated = calculateMD5(file);
        if (calculated == null) {
            Log.e(LOG_TAG, "calculated MD5 null");
            return false;
        }

        return calculated.equalsIgnoreCase(md5);
    }

    private static String calculateMD5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "MD5 not available", e);
            return null;
        }

        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to read " + file, e);
            return null;
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
