/*
 * Resolves product name, colors, images and legal links from three sources: the build-time BRANDED
 * flag with its color resources, runtime BrandingData set through setBrandingData, or built-in
 * defaults. Precedence differs by getter: the main colors prefer build-time resources, while the
 * name, start button, images and links use runtime data whenever it is set. Bar colors are
 * derived: bars are white when nothing is branded or runtime data turns colorizing off, and text
 * on them is chosen by whether the primary color is dark. Runtime images are files in the app's
 * branding directory.
 */
package at.drei.cloud;

import android.graphics.Color;

import at.drei.cloud.model.BrandingData;
import at.drei.cloud.util.ColorUtils;

import java.io.File;

public class BrandingHelper {

    private DreiCloudApplication mApplication;

    /**
     * Null means no runtime branding; every getter reads it at call time, so a later
     * setBrandingData changes all results at once.
     */
    private BrandingData mBrandingData;


    public BrandingHelper(DreiCloudApplication application) {
        mApplication = application;
    }


    public void setBrandingData(BrandingData brandingData) {
        mBrandingData = brandingData;
    }


    public boolean hasBuildTimeBranding() {
        return BuildConfig.BRANDED;
    }

    public boolean hasRunTimeBranding() {
        return mBrandingData != null;
    }


    public String getProductName() {
        if (hasRunTimeBranding()) {
            return mBrandingData.getProductName();

        } else {
            return getString(R.string.app_name);
        }
    }

    /**
     * Example: a build-time build returns the resource even when runtime data is set; only
     * unbranded builds use the runtime hex value.
     */
    public int getPrimaryColor() {
        if (hasBuildTimeBranding()) {
            return getColor(R.color.app_color_primary);

        } else if (hasRunTimeBranding()) {
            return convertColor(mBrandingData.getPrimaryColor());

        } else {
            return getColor(R.color.app_color_red_primary);
        }
    }

    public int getPrimaryDarkColor() {
        if (hasBuildTimeBranding()) {
            return getColor(R.color.app_color_primary_dark);

        } else if (hasRunTimeBranding()) {
            return convertColor(mBrandingData.getPrimaryDarkColor());

        } else {
            return getColor(R.color.app_color_red_primary_dark);
        }
    }

    public int getAccentColor() {
        if (hasBuildTimeBranding()) {
            return getColor(R.color.app_color_accent);

        } else if (hasRunTimeBranding()) {
            return convertColor(mBrandingData.getAccentColor());

        } else {
            return getColor(R.color.app_color_red_accent);
        }
    }

    /**
     * Only reached from getStartButtonTextColor when runtime data exists; there both branches test
     * the runtime accent, since getStartButtonBgColor prefers runtime data and getAccentColor
     * falls to it without build-time branding.
     */
    private boolean hasDarkStartButton() {
        if (hasBuildTimeBranding()) {
            return ColorUtils.isDarkColor(getStartButtonBgColor());

        } else if (hasRunTimeBranding()) {
            return ColorUtils.isDarkColor(getAccentColor());

        } else {
            return false;
        }
    }

    public int getStartButtonBgColor() {
        if (hasRunTimeBranding()) {
            return convertColor(mBrandingData.getAccentColor());

        } else {
            return getColor(R.color.start_button_bg_color);
        }
    }

    /**
     * Without runtime data the dark-text resource is used unconditionally.
     */
    public int getStartButtonTextColor() {
        if (hasRunTimeBranding()) {
            return hasDarkStartButton() ? getColor(R.color.start_button_dark_text_color) : getColor(R.color.start_button_light_text_color);

        } else {
            return getColor(R.color.start_button_dark_text_color);
        }
    }

    /**
     * Decides the text and icon color on toolbar and drawer header; without build-time branding it
     * is true only when runtime data exists, colorizing is on and the primary color is dark.
     */
    private boolean hasDarkUiBars() {
        if (hasBuildTimeBranding()) {
            return ColorUtils.isDarkColor(getColor(R.color.app_color_primary));

        } else {
            return hasRunTimeBranding() && mBrandingData.isColorizeUiBars()
                    && ColorUtils.isDarkColor(getPrimaryColor());
        }
    }

    /**
     * Build-time branding always colors the bars; runtime data leaves them white when colorizing
     * is off; no branding at all gives white bars.
     */
    private boolean hasWhiteUiBars() {
        if (hasBuildTimeBranding()) {
            return false;

        } else if (hasRunTimeBranding()) {
            return !mBrandingData.isColorizeUiBars();

        } else {
            return true;
        }
    }

    /**
     * White bars use the white variants; colored bars use the darker primary for the status bar
     * and the primary for the toolbar and drawer header.
     */
    public int getStatusBarBgColor() {
        if (hasWhiteUiBars()) {
            return getColor(R.color.app_color_white_primary_dark);

        } else {
            return getPrimaryDarkColor();
        }
    }

    public int getToolBarBgColor() {
        if (hasWhiteUiBars()) {
            return getColor(R.color.app_color_white_primary);

        } else {
            return getPrimaryColor();
        }
    }

    public int getToolBarIconTextColor() {
        return hasDarkUiBars() ? getColor(R.color.action_bar_dark_text_color) : getColor(R.color.action_bar_light_text_color);
    }

    public int getDrawerHeaderBgColor() {
        if (hasWhiteUiBars()) {
            return getColor(R.color.user_info_white_bg_color);

        } else {
            return getPrimaryColor();
        }
    }

    public int getDrawerHeaderIconTextColor() {
        return hasDarkUiBars() ? getColor(R.color.user_info_dark_text_color) : getColor(R.color.user_info_light_text_color);
    }

    public int getDrawerNavIconTextColor() {
        return getAccentColor();
    }


    public File getStartBackgroundImage() {
        // Null without runtime data; with it, a File is built from the name without checking that
        // it exists.
        return mBrandingData == null ? null : getImage(mBrandingData.getStartBackground());
    }

    public File getStartLogoImage() {
        return mBrandingData == null ? null : getImage(mBrandingData.getStartLogo());
    }

    public File getStartIngredientLogoImage() {
        return mBrandingData == null ? null : getImage(mBrandingData.getStartIngredientLogo());
    }

    public File getNavHeaderLogoImage() {
        return mBrandingData == null ? null : getImage(mBrandingData.getDrawerHeaderLogo());
    }


    public String getImprintUrl() {
        if (hasRunTimeBranding()) {
            return mBrandingData.getImprintUrl();

        } else {
            // Without runtime data a fixed page is used; the same holds for the two links below.
            return "https://www.drei.at/de/footernavigation/impressum/";
        }
    }

    public String getPrivacyUrl() {
        if (hasRunTimeBranding()) {
            return mBrandingData.getPrivacyUrl();

        } else {
            return "https://www.drei.at/de/footernavigation/datenschutz/";
        }
    }

    public String getSupportUrl() {
        if (hasRunTimeBranding()) {
            return mBrandingData.getSupportUrl();

        } else {
            return "https://www.drei.at/de/info/support/";
        }
    }


    private int getColor(int resId) {
        return mApplication.getResources().getColor(resId);
    }

    private int convertColor(String colorHex) {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException on anything it cannot read.
        return Color.parseColor(colorHex);
    }

    private File getImage(String filename) {
        // Resolves to <filesDir>/branding/<filename>.
        File brandingDir = new File(mApplication.getFilesDir().getAbsolutePath()
                + "/" + DreiCloudConstants.FilePaths.BRANDING);
        return new File(brandingDir, filename);
    }

    private String getString(int resId) {
        return mApplication.getResources().getString(resId);
    }

}
