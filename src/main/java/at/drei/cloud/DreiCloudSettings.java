/*
 * Typed getters and setters over the app's default SharedPreferences, each pairing a key constant
 * with a default, plus a change listener that forwards camera-upload and app-icon changes to the
 * application. Setters write with apply, so the in-memory value changes at once and the disk write
 * happens later. Because the constructor registers this instance as a listener, any write to a
 * watched key through the same preferences runs onSharedPreferenceChanged, whether or not it came
 * from these setters. The lock timeout and app icon are stored as strings and parsed to int on
 * read. Two mobile-data flags fall back to resource booleans when the key is absent.
 */
package at.drei.cloud;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DreiCloudSettings implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Preference keys
    public static final String PREF_CAT_KEY_ACCOUNT = "pref_category_account";
    public static final String PREF_CAT_KEY_CAMERA_UPLOAD = "pref_category_camera_upload";
    public static final String PREF_CAT_KEY_ADVANCED = "pref_category_advanced";
    public static final String PREF_CAT_KEY_INFO = "pref_category_info";
    public static final String PREF_KEY_SERVER_NAME = "pref_server_name";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE = "pref_download_cache_current_size";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CLEAR = "pref_download_cache_clear";
    public static final String PREF_KEY_LAYOUT_TYPE = "pref_layout_type";
    public static final String PREF_KEY_PIN_CODE = "pref_pin_code";
    public static final String PREF_KEY_PIN_CODE_CHANGE = "pref_pin_code_change";
    public static final String PREF_KEY_PIN_CODE_LOCK_TIMEOUT = "pref_pin_code_lock_timeout";
    public static final String PREF_KEY_FINGERPRINT_UNLOCK = "pref_fingerprint_unlock";
    public static final String PREF_KEY_CAMERA_UPLOAD = "pref_camera_upload";
    public static final String PREF_KEY_CAMERA_UPLOAD_ITEMS = "pref_camera_upload_items";
    public static final String PREF_KEY_CAMERA_UPLOAD_MOBILE = "pref_camera_upload_mobile";
    public static final String PREF_KEY_CAMERA_UPLOAD_FOLDER_ID = "pref_camera_upload_folder_id";
    public static final String PREF_KEY_CAMERA_UPLOAD_INTERVAL = "pref_camera_upload_interval";
    public static final String PREF_KEY_SHOW_SOFTWARE_LICENSES = "pref_software_licenses";
    public static final String PREF_KEY_OPEN_PRIVACY_URL = "pref_privacy";
    public static final String PREF_KEY_OPEN_IMPRINT_URL = "pref_imprint";
    public static final String PREF_KEY_SYSTEM_INFO = "pref_system_info";
    public static final String PREF_KEY_APP_ICON = "pref_app_icon";
    public static final String PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE = "pref_thumbnail_download_mobile";

    // Preference defaults
    private static final int PREF_DEFAULT_LAYOUT_TYPE = 0;
    /**
     * A null PIN means no PIN is set; getPinCode returns it when the key is missing.
     */
    private static final String PREF_DEFAULT_PIN_CODE = null;
    private static final boolean PREF_DEFAULT_FINGERPRINT_UNLOCK = false;
    /**
     * Kept as a string because the stored value is a string; getPinCodeLockTimeout parses it, so
     * this reads back as 300.
     */
    private static final String PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT = "300";
    private static final boolean PREF_DEFAULT_CAMERA_UPLOAD = false;
    private static final String PREF_DEFAULT_CAMERA_UPLOAD_ITEMS = "all";
    private static final long PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID = 0;
    private static final int PREF_DEFAULT_CAMERA_UPLOAD_INTERVAL = 15;
    /**
     * Stored as a string like the lock timeout and parsed by getAppIcon, so this reads back as 1.
     */
    private static final String PREF_DEFAULT_APP_ICON = "1";

    // Members
    private DreiCloudApplication mApplication;
    private SharedPreferences mPreferences;

    public DreiCloudSettings(DreiCloudApplication application)
    {
        mApplication = application;
        // The default preferences file, so any preference screen using these same keys reads and
        // writes the same values.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // SharedPreferences holds registered listeners weakly, so this object must stay referenced
        // for change callbacks to keep arriving.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public String getServerName()
    {
        // A missing key falls back to the R.string.pref_server_url resource; an empty stored
        // string is returned unchanged.
        String engineUrl = mPreferences.getString(PREF_KEY_SERVER_NAME, null);
        if (engineUrl == null)
        {
            engineUrl = mApplication.getString(R.string.pref_server_url);
        }
        return engineUrl;
    }

    public void setServerName(String serverName)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_SERVER_NAME, serverName);
        editor.apply();
    }

    public DreiCloudConstants.LayoutType getLayoutType()
    {
        int ord = mPreferences.getInt(PREF_KEY_LAYOUT_TYPE, PREF_DEFAULT_LAYOUT_TYPE);
        // setLayoutType stores the enum ordinal, and this read maps 0 to LIST and every other
        // value to GRID, so reordering the enum changes how saved values read back.
        return ord == 0 ? DreiCloudConstants.LayoutType.LIST : DreiCloudConstants.LayoutType.GRID;
    }

    public void setLayoutType(DreiCloudConstants.LayoutType layoutType)
    {
        int ord = layoutType.ordinal();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_KEY_LAYOUT_TYPE, ord);
        editor.apply();
    }

    public String getPinCode()
    {
        return mPreferences.getString(PREF_KEY_PIN_CODE, PREF_DEFAULT_PIN_CODE);
    }

    public void setPinCode(String pinCode)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Passing null removes the key, so getPinCode returns the null default again rather than a
        // stored string.
        if (pinCode != null)
        {
            editor.putString(PREF_KEY_PIN_CODE, pinCode);
        }
        else
        {
            editor.remove(PREF_KEY_PIN_CODE);
        }
        editor.apply();
    }

    public boolean isFingerprintUnlockEnabled()
    {
        return mPreferences.getBoolean(PREF_KEY_FINGERPRINT_UNLOCK, PREF_DEFAULT_FINGERPRINT_UNLOCK);
    }

    public void setFingerprintUnlockEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_FINGERPRINT_UNLOCK, enabled);
        editor.apply();
    }

    public int getPinCodeLockTimeout()
    {
        String timeout = mPreferences.getString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT);
        // Parses the stored string, so "300" gives 300; a non-numeric stored value makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(timeout);
    }

    public void setPinCodeLockTimeout(int sec)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Written as a string so getPinCodeLockTimeout and any string-based preference UI read the
        // same type.
        editor.putString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, Integer.toString(sec));
        editor.apply();
    }

    public boolean isCameraUploadEnabled()
    {
        return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD, PREF_DEFAULT_CAMERA_UPLOAD);
    }

    public void setCameraUploadEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_CAMERA_UPLOAD, enabled);
        editor.apply();
    }

    public String getCameraUploadItems()
    {
        return mPreferences.getString(PREF_KEY_CAMERA_UPLOAD_ITEMS, PREF_DEFAULT_CAMERA_UPLOAD_ITEMS);
    }

    public void setCameraUploadItems(String items)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_CAMERA_UPLOAD_ITEMS, items);
        editor.apply();
    }

    public boolean isCameraUploadMobile()
    {
        // contains is checked first so that an absent key uses the resource default rather than a
        // fixed code default.
        if (mPreferences.contains(PREF_KEY_CAMERA_UPLOAD_MOBILE))
        {
            // Only reached when the key exists, so the stored boolean is returned and the default
            // argument does not apply.
            return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, PREF_DEFAULT_CAMERA_UPLOAD);
        }
        else
        {
            // The resource boolean decides the behaviour until a value has been saved for this
            // key.
            return mApplication.getResources().getBoolean(R.bool.pref_camera_upload_mobile);
        }
    }

    public void setCameraUploadMobile(boolean enabled)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, enabled);
        editor.apply();
    }

    public long getCameraUploadFolderId()
    {
        return mPreferences.getLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID);
    }

    public void setCameraUploadFolderId(long folderId)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, folderId);
        editor.apply();
    }

    public int getCameraUploadInterval()
    {
        return mPreferences.getInt(PREF_KEY_CAMERA_UPLOAD_INTERVAL, PREF_DEFAULT_CAMERA_UPLOAD_INTERVAL);
    }

    public void setCameraUploadInterval(int hour)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_KEY_CAMERA_UPLOAD_INTERVAL, hour);
        editor.apply();
    }

    public int getAppIcon()
    {
        String appIcon = mPreferences.getString(PREF_KEY_APP_ICON, PREF_DEFAULT_APP_ICON);
        // Parses the stored string, so the default "1" gives 1; setAppIcon writes it back as a
        // string.
        return Integer.parseInt(appIcon);
    }

    public void setAppIcon(int appIcon)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_APP_ICON, Integer.toString(appIcon));
        editor.apply();
    }

    public boolean isThumbnailDownloadMobile()
    {
        // Same pattern as isCameraUploadMobile: a stored value wins, otherwise
        // R.bool.pref_thumbnail_download_mobile decides.
        if (mPreferences.contains(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE))
        {
            return mPreferences.getBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, false);
        }
        else
        {
            return mApplication.getResources().getBoolean(R.bool.pref_thumbnail_download_mobile);
        }
    }

    public void setThumbnailDownloadMobile(boolean enabled)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, enabled);
        editor.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys without a case here, including layout, PIN and thumbnail settings, cause no
        // reaction.
        switch (key)
        {
            case PREF_KEY_CAMERA_UPLOAD:
            {
                // Only turning camera upload off triggers an action here; turning it on does
                // nothing in this listener.
                if (!isCameraUploadEnabled())
                {
                    mApplication.cancelCameraUpload();
                }
                break;
            }

            // A change of the mobile-data flag or the target folder restarts the running camera
            // upload so it uses the new value.
            case PREF_KEY_CAMERA_UPLOAD_MOBILE:
            case PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
            {
                mApplication.restartCameraUpload();
                break;
            }

            // An interval change only reschedules the upload loop; it does not cancel or restart
            // an upload.
            case PREF_KEY_CAMERA_UPLOAD_INTERVAL:
            {
                mApplication.rescheduleCameraUploadLoop();
                break;
            }

            case PREF_KEY_APP_ICON:
            {
                // Reads the new value back through getAppIcon, so the stored string is parsed
                // before the icon is switched.
                mApplication.changeAppIcon(getAppIcon());
                break;
            }
        }
    }
}
