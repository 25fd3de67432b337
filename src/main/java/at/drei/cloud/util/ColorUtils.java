/*
 * Classifies packed ARGB colors as dark by weighted luminance and scales a color's brightness.
 */
package at.drei.cloud.util;

import android.graphics.Color;

public class ColorUtils {

    private static final double LUMINANCE_THRESHOLD = 0.7;

    public static boolean isDarkColor(int color) {
        return calculateLuminance(color) < LUMINANCE_THRESHOLD;
    }

    private static double calculateLuminance(int color) {
        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);

        // Weighted RGB sum scaled to 0..1. Pure red gives 0.299, so isDarkColor treats it as dark,
        // while white gives 1.0.
        return (red * 0.299 + green * 0.587 + blue * 0.114) / 255;
    }

    public static int manipulateColor(int color, float factor) {
        int alpha = Color.alpha(color);

        int red = Math.round(Color.red(color) * factor);
        int green = Math.round(Color.green(color) * factor);
        int blue = Math.round(Color.blue(color) * factor);

        // Alpha is kept unchanged. Channels scaled above 255 are capped, so 230 times 1.2 is 276,
        // stored as 255.
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

}
