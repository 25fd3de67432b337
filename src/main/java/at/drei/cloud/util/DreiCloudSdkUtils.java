/*
 * Compares dotted server API version strings against a reference version.
 */
package at.drei.cloud.util;

public class DreiCloudSdkUtils {

    /**
     * Drops any suffix after the first hyphen, then compares the first three numeric segments from
     * left to right. For example, "2.4.1-beta" against "2.3.9" stops at 4 > 3 and returns true;
     * equal versions also return true. Both strings need at least three segments.
     */
    public static boolean isApiVersionGreaterEqual(String version, String reference) {
        String serverVersion = version.split("-")[0];

        String[] serverVersionSegments = serverVersion.split("\\.");
        String[] referenceVersionSegments = reference.split("\\.");

        for (int i = 0; i < 3; i++) {
            int serverSegment;
            int referenceSegment;

            try {
                serverSegment = Integer.valueOf(serverVersionSegments[i]);
                referenceSegment = Integer.valueOf(referenceVersionSegments[i]);

            } catch (NumberFormatException e) {
                throw new RuntimeException("Can't parse server API version.", e);
            }

            if (serverSegment > referenceSegment) {
                break;

            } else if (serverSegment < referenceSegment) {
                return false;
            }
        }

        return true;
    }

}
