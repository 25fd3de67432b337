/*
 * Holds the branding settings as a mutable bean of strings, flags and counters, filled through
 * setters and read through getters. Every instance starts with the id ID, so one record is shared
 * unless setId is called. The imprint, privacy and support getters return fixed addresses and
 * never read what their setters store.
 */
package at.drei.cloud.model;

public class BrandingData {
    /**
     * The default for mId, so a freshly built instance always carries id 1 until setId replaces
     * it.
     */
    public static final long ID = 1;

    private String mImprintUrl;
    private String mPrivacyUrl;
    private String mSupportUrl;
    private String mServerUrl;
    /**
     * Both timestamps start at 0, which stands for "never set" until setChangedAt or
     * setDownloadedAt runs; this class does not compare them.
     */
    private long mChangedAt = 0;
    private long mDownloadedAt = 0;
    private String mProductName;
    /**
     * Colors are kept as plain strings; nothing here checks or parses their format.
     */
    private String mPrimaryColor;
    private String mPrimaryDarkColor;
    private String mAccentColor;
    /**
     * Defaults to false, so the UI bars are left uncolored unless a stored record sets it.
     */
    private boolean mColorizeUiBars = false;
    private String mStartBackground;
    /**
     * The image fields are plain strings; this class neither loads nor checks what they refer to.
     */
    private String mStartLogo;
    private String mStartIngredientLogo;
    private String mDrawerHeaderLogo;

    private long mId = ID;

    public long getId() {
        return mId;
    }
    public void setId(long value) { this.mId = value; }

    public String getServerUrl() {
        return mServerUrl;
    }
    public void setServerUrl(String value) {
        this.mServerUrl = value;
    }

    public long getChangedAt() {
        return mChangedAt;
    }
    public void setChangedAt(long value) { this.mChangedAt = value; }

    public long getDownloadedAt() {
        return mDownloadedAt;
    }
    public void setDownloadedAt(long value) { this.mDownloadedAt = value; }

    public String getProductName() {
        return mProductName;
    }
    public void setProductName(String value) {
        this.mProductName = value;
    }

    public String getPrimaryColor() {
        return mPrimaryColor;
    }
    public void setPrimaryColor(String value) {
        this.mPrimaryColor = value;
    }

    public String getPrimaryDarkColor() {
        return mPrimaryDarkColor;
    }
    public void setPrimaryDarkColor(String value) {
        this.mPrimaryDarkColor = value;
    }

    public String getAccentColor() {
        return mAccentColor;
    }
    public void setAccentColor(String value) {
        this.mAccentColor = value;
    }

    public boolean isColorizeUiBars() {
        return mColorizeUiBars;
    }
    public void setColorizeUiBars(boolean value) {
        this.mColorizeUiBars = value;
    }

    public String getStartBackground() {
        return mStartBackground;
    }
    public void setStartBackground(String value) {
        this.mStartBackground = value;
    }

    public String getStartLogo() {
        return mStartLogo;
    }
    public void setStartLogo(String value) {
        this.mStartLogo = value;
    }

    public String getStartIngredientLogo() {
        return mStartIngredientLogo;
    }
    public void setStartIngredientLogo(String value) {
        this.mStartIngredientLogo = value;
    }

    public String getDrawerHeaderLogo() {
        return mDrawerHeaderLogo;
    }
    public void setDrawerHeaderLogo(String value) {
        this.mDrawerHeaderLogo = value;
    }

    /**
     * The three URL setters store into fields that none of the getters below read.
     */
    public void setImprintUrl(String value) {
        this.mImprintUrl = value;
    }
    public void setPrivacyUrl(String value) {
        this.mPrivacyUrl = value;
    }
    public void setSupportUrl(String value) { this.mSupportUrl = value; }
    /**
     * Returns a constant address no matter what setImprintUrl stored; the same holds for the
     * privacy and support getters.
     */
    public String getImprintUrl() {
        return "https://www.provider.example/de/footernavigation/impressum/";
    }
    public String getPrivacyUrl() {
        return "https://www.provider.example/de/footernavigation/datenschutz/";
    }
    public String getSupportUrl() {
        return "https://www.provider.example/de/info/support/";
    }
}
