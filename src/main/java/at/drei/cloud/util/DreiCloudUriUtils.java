/*
 * Compares URIs by server and extracts a decoded path.
 */
package at.drei.cloud.util;

import android.net.Uri;

import java.util.Objects;

public class DreiCloudUriUtils {

    /**
     * The authority includes the port, so "host:8080" and "host" differ; two null authorities
     * count as equal.
     */
    public static boolean isSameServer(Uri first, Uri second) {
        return Objects.equals(first.getAuthority(), second.getAuthority());
    }

    public static String getPath(Uri uri) {
        String path = uri.getPath();

        if (path != null) {
            return Uri.decode(path);
        }

        return "";
    }

}
