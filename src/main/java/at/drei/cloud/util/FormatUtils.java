/*
 * Formats byte counts in decimal units, B to EB in steps of 1000, and builds plural day, week,
 * month and count strings from Android resources. The interval format and both progress methods
 * pick their unit from one fifth of the total. Given the same total, the progress values and the
 * "%d/%d" pattern therefore share one unit.
 */
package at.drei.cloud.util;

import android.content.Context;
import android.content.res.Resources;

import at.drei.cloud.R;

public class FormatUtils {

    private static final int KB = 1000;
    private static final String UNIT_PREFIXES = "KMGTPE";

    private static final int WEEK_DAYS = 7;
    private static final int MONTH_DAYS = 30;

    /**
     * The exponent is the integer part of log base 1000, so 1500 gives exponent 1, unit K and "1.5
     * KB"; the decimal separator follows the default locale.
     */
    public static String createReadableByteCountString(long bytes) {
        String result;

        if (bytes < KB) {
            result = bytes + " B";

        } else {
            int exponent = (int)(Math.log(bytes) / Math.log(KB));
            char unit = UNIT_PREFIXES.charAt(exponent - 1);
            double value = bytes / Math.pow(KB, exponent);

            result = String.format("%.1f %sB", value, unit);
        }

        return result;
    }

    public static String createReadableByteIntervalFormat(long bytes) {
        String result;

        // The unit is picked from a fifth of the total, so 10,000,000 bytes gives an increment of
        // 2,000,000, exponent 2 and "%d/%d MB".
        long increment = bytes / 5;

        if (increment < KB) {
            result = "%d/%d B";

        } else {
            int exponent = (int)(Math.log(increment) / Math.log(KB));
            char unit = UNIT_PREFIXES.charAt(exponent - 1);

            result = "%d/%d " + unit + "B";
        }

        return result;
    }

    /**
     * Scales the total into the unit chosen by createReadableByteIntervalFormat: 10,000,000 gives
     * 10, and totals under 5000 stay in bytes.
     */
    public static int calculateTotalBytesProgress(long bytes) {
        long result = bytes;

        long increment = bytes / 5;

        if (increment >= KB) {
            int exponent = (int)(Math.log(increment) / Math.log(KB));

            result = (int)(bytes / Math.pow(KB, exponent));
        }

        return (int)result;
    }

    /**
     * Uses the total's unit so that current is on the same scale: 3,500,000 of 10,000,000 gives 3,
     * truncated.
     */
    public static int calculateCurrentBytesProgress(long current, long total) {
        long result = current;

        long increment = total / 5;

        if (increment >= KB) {
            int exponent = (int)(Math.log(increment) / Math.log(KB));

            result = (int)(current / Math.pow(KB, exponent));
        }

        return (int)result;
    }

    public static String createFileCountString(Context context, int count) {
        Resources resources = context.getResources();
        return resources.getQuantityString(R.plurals.files, count, count);
    }

    public static String createDownloadsCountString(Context context, int count) {
        Resources resources = context.getResources();
        return resources.getQuantityString(R.plurals.downloads, count, count);
    }

    public static String createUploadsCountString(Context context, int count) {
        Resources resources = context.getResources();
        return resources.getQuantityString(R.plurals.uploads, count, count);
    }

    public static String createReadableDayCountString(Context context, int days) {
        String result;

        Resources resources = context.getResources();

        // Months are checked before weeks, so 210 days gives 7 months, 14 gives 2 weeks, 10 gives
        // 10 days and 0 gives 0 months.
        if (days % MONTH_DAYS == 0) {
            int count = days / MONTH_DAYS;
            result = resources.getQuantityString(R.plurals.months, count, count);

        } else if (days % WEEK_DAYS == 0) {
            int count = days / WEEK_DAYS;
            result = resources.getQuantityString(R.plurals.weeks, count, count);
        } else {
            result = resources.getQuantityString(R.plurals.days, days, days);
        }

        return result;
    }

    /**
     * Same month, then week, then day choice as createReadableDayCountString, using the "after"
     * plural resources.
     */
    public static String createReadableAfterDayCountString(Context context, int days) {
        String result;

        Resources resources = context.getResources();

        if (days % MONTH_DAYS == 0) {
            int count = days / MONTH_DAYS;
            result = resources.getQuantityString(R.plurals.after_months, count, count);

        } else if (days % WEEK_DAYS == 0) {
            int count = days / WEEK_DAYS;
            result = resources.getQuantityString(R.plurals.after_weeks, count, count);

        } else {
            result = resources.getQuantityString(R.plurals.after_days, days, days);
        }

        return result;
    }

}
