/*
 * Maps file extensions and classification levels to Android drawable, color and string resource
 * ids, and turns a CSS-style rgba() string into a hex color. The extension lookups test categories
 * from DreiCloudConstants.FileExtensions in a fixed order. They fall back to a generic file icon
 * or the primary icon color when the extension is null or matches nothing.
 */
package at.drei.cloud.util;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;

public class BrandingUtils {

    /**
     * Categories are tried in the order word, PowerPoint, Excel, PDF, image, audio, video, text.
     * The first whose list StringUtils.contains matches wins, so an extension listed in two
     * categories gets the earlier icon.
     */
    public static int getFileDrawableId(String extension) {
        int result = R.drawable.ic_file_black_24dp;

        if (extension == null) {
            result = R.drawable.ic_file_black_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.WORD, extension)) {
            result = R.drawable.ic_file_word_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.POWERPOINT, extension)) {
            result = R.drawable.ic_file_powerpoint_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.EXCEL, extension)) {
            result = R.drawable.ic_file_excel_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.PDF, extension)) {
            result = R.drawable.ic_file_pdf_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.IMAGE, extension)) {
            result = R.drawable.ic_file_image_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.AUDIO, extension)) {
            result = R.drawable.ic_file_audio_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.VIDEO, extension)) {
            result = R.drawable.ic_file_video_24dp;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.TEXT, extension)) {
            result = R.drawable.ic_file_document_24dp;
        }

        return result;
    }

    /**
     * Only word, PowerPoint, Excel and PDF have their own tint; image, audio, video, text and
     * unmatched extensions all keep the primary icon color.
     */
    public static int getFileColorId(String extension) {
        int result = R.color.icon_color_primary;

        if (extension == null) {
            result = R.color.icon_color_primary;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.WORD, extension)) {
            result = R.color.file_word;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.POWERPOINT, extension)) {
            result = R.color.file_powerpoint;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.EXCEL, extension)) {
            result = R.color.file_excel;

        } else if (StringUtils.contains(DreiCloudConstants.FileExtensions.PDF, extension)) {
            result = R.color.file_pdf;
        }

        return result;
    }

    /**
     * Expects the form "rgba(r, g, b, a)" with integer channels and alpha from 0 to 1, and returns
     * #AARRGGBB with alpha first. Example: "rgba(255, 0, 0, 0.5)" gives red "255", green "0", blue
     * "0" and alpha " 0.5", which rounds to 128, so the result is "#80FF0000".
     */
    public static String getHexColor(String rgba) {
        String red = rgba.substring(rgba.indexOf("(") + 1, rgba.indexOf(",")).trim();
        rgba = rgba.substring(rgba.indexOf(",") + 1);
        String green = rgba.substring(0, rgba.indexOf(",")).trim();
        rgba = rgba.substring(rgba.indexOf(",") + 1);
        String blue = rgba.substring(0, rgba.indexOf(",")).trim();
        // Drops the blue part, leaving text such as " 0.5)"; the untrimmed alpha is fine because
        // Float.parseFloat ignores surrounding whitespace.
        rgba = rgba.substring(rgba.lastIndexOf(",") + 1);
        String alpha = rgba.substring(0, rgba.indexOf(")"));

        // Convert alpha value to decimal number between 0 and 255.
        float f = Float.parseFloat(alpha);
        int rounded = Math.round(f * 255);

        return String.format("#%02X%02X%02X%02X", rounded, Integer.parseInt(red), Integer.parseInt(green), Integer.parseInt(blue));
    }

    public static int getClassDrawableId(int classification) {
        // 1 = public, 2 = internal, 3 = confidential, anything else = strictly confidential
        switch (classification) {
            case 3:
                return R.drawable.ic_class_confidential_24dp;

            case 2:
                return R.drawable.ic_class_internal_24dp;

            case 1:
                return R.drawable.ic_class_public_24dp;

            default:
                return R.drawable.ic_class_strictly_confidential_24dp;
        }
    }

    /**
     * Uses the same numbering as getClassDrawableId: 1, 2 and 3 pick their texts, and any other
     * value, including 0 or negatives, gets the strictly confidential text.
     */
    public static int getClassTextId(int classification) {
        switch (classification) {
            case 3:
                return R.string.file_class_confidential;

            case 2:
                return R.string.file_class_internal;

            case 1:
                return R.string.file_class_public;

            default:
                return R.string.file_class_strict_confidential;
        }
    }


}
