/*
 * Runs the settings screen. It hosts a preferences fragment, keeps its titles, enabled states and
 * summaries in step with the stored settings, and turns user actions into changes to those
 * settings. onCreate adds the fragment. onStart corrects settings that no longer match the device:
 * fingerprint enrolment, storage permission and whether the camera upload folder still exists.
 * onResume registers a cache-event receiver and refreshes the preferences, and onPause unregisters
 * it. Each action opens a dialog or a child activity, and its outcome comes back through
 * onActivityResult, onRequestPermissionsResult or the dialog listener callbacks. Those callbacks
 * are routed by request code or by fragment tag. Enabling camera upload can chain a permission
 * request, then the folder picker, then a dialog about existing items, and only then are the
 * folder and the enabled flag stored.
 */
package at.drei.cloud.ui.setting;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.DreiCloudSettings;
import at.drei.cloud.R;
import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.download.CacheService;
import at.drei.cloud.service.download.ThumbnailService;
import at.drei.cloud.service.upload.CameraUploadService;
import at.drei.cloud.ui.DecisionDialogFragment;
import at.drei.cloud.ui.RadioGroupDialogFragment;
import at.drei.cloud.ui.applock.AppLockActivity;
import at.drei.cloud.ui.applock.AppLockSecuredActivity;
import at.drei.cloud.ui.directory.PickerActivity;
import at.drei.cloud.util.FormatUtils;
import at.drei.cloud.util.UiUtils;

import java.io.File;

/**
 * Dialog results come back through the two listener interfaces together with the tag the dialog
 * was shown under, so the FRAGMENT_TAG constants also serve as the dispatch keys in those
 * callbacks.
 */
public class SettingsActivity extends AppLockSecuredActivity implements DecisionDialogFragment.DecisionDialogListener,
        RadioGroupDialogFragment.RadioGroupDialogListener {

    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    // SavedInstanceState
    private static final String STATE_CAMERA_UPLOAD_FOLDER_ID = "camera_upload_folder_id";

    // Request Codes
    private static final int REQUEST_CODE_PIN_CODE_ACTIVATE = 0;
    /**
     * Each request code selects one branch in onActivityResult or onRequestPermissionsResult, so
     * the values must stay distinct from one another.
     */
    private static final int REQUEST_CODE_PIN_CODE_CHANGE = 1;
    private static final int REQUEST_CODE_PIN_CODE_DEACTIVATE = 2;
    private static final int REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER = 3;
    private static final int REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS = 4;

    // Fragments
    private static final String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    /**
     * Each tag is passed to show() and then matched again in onDecisionDialogPositive,
     * onDecisionDialogNegative or onRadioGroupDialogSelect; a tag that is renamed on only one side
     * silently stops its dialog's result from being handled.
     */
    private static final String FRAGMENT_TAG_PIN_CODE_LOCK_TIMEOUT = "pin_code_lock_timeout_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_ITEMS = "camera_upload_items_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_INTERVAL = "camera_upload_interval_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING = "camera_upload_existing_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE = "camera_upload_mobile_fragment";
    private static final String FRAGMENT_TAG_APP_ICON = "app_icon_fragment";
    private static final String FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE = "clear_download_cache_fragment";
    private static final String FRAGMENT_TAG_CLEAR_THUMBNAILS = "clear_thumbnails_fragment";
    private static final String FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE = "thumbnail_download_mobile_fragment";

    // Application
    private DreiCloudApplication mApplication;
    private BrandingHelper mBrandingHelper;

    // UI Elements
    private Toolbar mToolbar;
    /**
     * Set in onCreate, either found by tag or newly created, and dereferenced by every update and
     * enable helper, so those helpers must only run after onCreate.
     */
    private SettingsFragment mSettingsFragment;

    // Database
    private NodeDataDao mNodeDao;

    // Preferences
    private DreiCloudSettings mSettings;

    /**
     * Folder id chosen in the picker but not yet committed to the settings; it is written only
     * when the existing-items dialog is answered. It is kept in the saved state so a recreation
     * while that dialog is open keeps the choice, and 0 means nothing has been picked.
     */
    private long mCameraUploadFolderId;

    /**
     * Refreshes the cache size summary when a deletion event arrives; it only receives events
     * between onResume and onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both actions share one branch because clearing either store changes the single total
            // shown in the cache size summary.
            switch (action) {
                case "at.drei.cloud.event.CACHE_DELETED":
                case "at.drei.cloud.event.THUMBNAILS_DELETED":
                    updateCacheSizeSummary();
                    break;
            }
        }
    };

    /**
     * Lets unregisterReceiver skip the platform call when nothing was registered, since the
     * platform throws IllegalArgumentException for an unknown receiver.
     */
    private boolean mIsReceiverRegistered = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        // Application
        mApplication = (DreiCloudApplication) getApplication();
        // The branding helper has to be fetched here because setStatusBarColor and setToolBarColor
        // read it during the UI setup further down.
        mBrandingHelper = mApplication.getBrandingHelper();

        // Datebase Access
        mNodeDao = mApplication.getDatabase().nodeDataDao();

        // Settings
        mSettings = mApplication.getSettings();

        // Retrieve savedInstanceState data
        if (savedInstanceState != null) {
            // Restores a picked but not yet committed camera upload folder; 0 is the default when
            // no id was saved.
            mCameraUploadFolderId = savedInstanceState.getLong(STATE_CAMERA_UPLOAD_FOLDER_ID, 0L);
        }

        // Set up UI Components
        setStatusBarColor();
        setContentView(R.layout.activity_settings);
        mToolbar = findViewById(R.id.toolbar);
        // The toolbar has to be found and installed before setToolBarColor, which colours
        // mToolbar, and before getSupportActionBar can return it.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setToolBarColor();

        // Restore preferences fragment if available
        mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTINGS);

        // Add preferences fragment if necessary
        if (mSettingsFragment == null) {
            // These arguments are built only for a new fragment, and they tell it which build
            // features and hardware are present. After a recreation the framework restores the
            // tagged fragment together with its original arguments, so the lookup above finds it
            // and this branch is skipped.
            Bundle arguments = new Bundle();
            arguments.putBoolean("app_lock_enabled",
                    getResources().getBoolean(R.bool.app_lock_enabled));
            arguments.putBoolean("fingerprint_hardware_available",
                    mApplication.getAppLockHelper().isFingerprintHardwareAvailable());
            arguments.putBoolean("camera_upload_enabled",
                    getResources().getBoolean(R.bool.camera_upload_enabled));
            mSettingsFragment = new SettingsFragment();
            mSettingsFragment.setArguments(arguments);
            // The settings fragment goes through the platform getFragmentManager, while the
            // dialogs later use getSupportFragmentManager, so the tag lookup above must keep using
            // the platform manager.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container_content, mSettingsFragment, FRAGMENT_TAG_SETTINGS).commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        // Deactivate fingerprint unlock if device has no fingerprint enrolment
        // (e.g. all fingerprints have been removed)
        if (!mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            mSettings.setFingerprintUnlockEnabled(false);
        }

        // Disable camera upload if the READ_EXTERNAL_STORAGE permission
        // has been revoked.
        if (!mApplication.hasReadExternalStoragePermission()) {
            mSettings.setCameraUploadEnabled(false);
            // The switch is refreshed at once so that it does not keep showing "on" after the
            // stored flag has been cleared.
            updateCameraUploadPref();
        }

        // Disable camera upload if the camera upload folder doesn't exist
        mNodeDao.getNodeAsyncResult(mSettings.getCameraUploadFolderId())
                .observe(this, new AsyncResult.Observer<NodeData>() {

                    @Override
                    public void onResult(NodeData node) {
                        // The lookup is asynchronous and its result is delivered to this observer,
                        // which is bound to the activity. A null node means the stored id has no
                        // local record, which also covers id 0 when no folder was ever chosen. The
                        // flag and the id are then reset, so the next enable goes through the
                        // folder picker.
                        if (node == null) {
                            mSettings.setCameraUploadEnabled(false);
                            mSettings.setCameraUploadFolderId(0L);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When returning from a PIN or picker activity, onActivityResult runs before onResume, so
        // the refresh steps below already see the values stored there.
        Log.v(LOG_TAG, "STATE: onResume");

        // Register Broadcast Receivers
        registerReceiver();

        // Dynamic option renaming and hiding/showing
        updateAppLockActivateTitle();
        enablePinCodeChangePref();
        enableFingerprintUnlockPref();
        enablePinCodeLockTimeoutPref();

        // Update dynamic option summaries
        updatePinCodeLockTimeoutSummary();
        updateCameraUploadItemsSummary();
        updateCameraUploadFolderSummary();
        updateCameraUploadIntervalSummary();
        updateAppIconSummary();
        updateCacheSizeSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");

        // Unregister Broadcast Receivers
        unregisterReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "STATE: onPause");

        // Camera Upload
        savedInstanceState.putLong(STATE_CAMERA_UPLOAD_FOLDER_ID, mCameraUploadFolderId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Respond to a click on the "Up" arrow button in toolbar
            case android.R.id.home:
                // Up simply finishes this activity rather than navigating to a declared parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * This helper takes no arguments, so the calls inside it with arguments resolve to the Context
     * overloads rather than to this method.
     */
    private void registerReceiver() {
        // Register for cache events
        IntentFilter filter = new IntentFilter();
        filter.addAction("at.drei.cloud.event.CACHE_DELETED");
        filter.addAction("at.drei.cloud.event.THUMBNAILS_DELETED");
        // The overload with an export flag exists from API 33 on; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        // Unregister from cache events
        if (mIsReceiverRegistered) {
            // The argument selects the Context.unregisterReceiver overload rather than this
            // private helper.
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * This method and the three that follow return early when the build has app lock turned off,
     * so none of the PIN preferences are touched in that case.
     */
    private void updateAppLockActivateTitle() {
        // Check if this feature is enabled in this build
        if (!getResources().getBoolean(R.bool.app_lock_enabled)) {
            return;
        }

        // Update the title to either activate or deactivate app-lock
        boolean pinCodeActive = mSettings.getPinCode() != null;
        // A non-null stored PIN is the only marker of an active lock, so the same entry reads
        // "deactivate" while a PIN is set and "activate" otherwise.
        String title = pinCodeActive ? getString(R.string.pref_title_pin_code_deactivate) :
                getString(R.string.pref_title_pin_code_activate);
        mSettingsFragment.updatePreferenceTitle("pref_pin_code", title);
    }

    private void enablePinCodeChangePref() {
        // Check if this feature is enabled in this build
        if (!getResources().getBoolean(R.bool.app_lock_enabled)) {
            return;
        }

        // Only enable menu item to change the PIN code if PIN code lock is activated
        boolean pinCodeActive = mSettings.getPinCode() != null;
        mSettingsFragment.enablePreference("pref_pin_code_change", pinCodeActive);
    }

    private void enableFingerprintUnlockPref() {
        // Check if this feature is enabled in this build
        if (!getResources().getBoolean(R.bool.app_lock_enabled)) {
            return;
        }

        // Only enable option if PIN code lock is activated and
        // the device supports fingerprint unlock
        boolean pinCodeActive = mSettings.getPinCode() != null;
        // Both conditions are needed. With a PIN set but no fingerprint enrolled, the option stays
        // disabled, and without a PIN it is disabled regardless of enrolment.
        boolean fingerprintActive = pinCodeActive && mApplication.getAppLockHelper().isFingerprintEnrolled();
        mSettingsFragment.enablePreference("pref_fingerprint_unlock", fingerprintActive);
    }

    private void enablePinCodeLockTimeoutPref() {
        // Check if this feature is enabled in this build
        if (!getResources().getBoolean(R.bool.app_lock_enabled)) {
            return;
        }

        // Only enable option if PIN code lock is activated
        boolean pinCodeActive = mSettings.getPinCode() != null;
        mSettingsFragment.enablePreference("pref_pin_code_lock_timeout", pinCodeActive);
    }

    /**
     * The timeout is stored as an int but the values array holds strings, so it is converted
     * before the lookup. A value missing from the array yields an empty summary.
     */
    private void updatePinCodeLockTimeoutSummary() {
        // Update summary to show the currently set pin code lock timeout
        String summary = getValueDescription(R.array.pref_lock_timeout_values,
                R.array.pref_lock_timeout_descriptions, Integer.toString(mSettings.getPinCodeLockTimeout()));
        mSettingsFragment.updatePreferenceSummary("pref_pin_code_lock_timeout", summary);
    }

    /**
     * Sets the camera upload switch to the stored flag; it is only called from onStart when
     * permission has been lost.
     */
    private void updateCameraUploadPref() {
        // Check if this feature is enabled in this build
        if (!getResources().getBoolean(R.bool.camera_upload_enabled)) {
            return;
        }

        boolean enabled = mSettings.isCameraUploadEnabled();
        mSettingsFragment.updatePreference("pref_camera_upload", enabled);
    }

    private void updateCameraUploadItemsSummary() {
        // Update summary to show the currently set camera upload items
        String summary = getValueDescription(R.array.pref_camera_upload_items_values,
                R.array.pref_camera_upload_items_descriptions, mSettings.getCameraUploadItems());
        mSettingsFragment.updatePreferenceSummary("pref_camera_upload_items", summary);
    }

    /**
     * An id of 0 or less skips the lookup, and a node that is not found returns early; in both
     * cases the previously shown summary stays in place. The summary joins the parent path and the
     * name directly, so a parent path of "/Photos/" and a name of "Camera" give "/Photos/Camera".
     */
    private void updateCameraUploadFolderSummary() {
        // Check if this feature is enabled in this build
        if (!getResources().getBoolean(R.bool.camera_upload_enabled)) {
            return;
        }

        // Update summary to show the currently set camera upload folder
        long cameraUploadFolderId = mSettings.getCameraUploadFolderId();
        if (cameraUploadFolderId > 0L) {
            mNodeDao.getNodeAsyncResult(cameraUploadFolderId).observe(SettingsActivity.this,
                    new AsyncResult.Observer<NodeData>() {

                        @Override
                        public void onResult(NodeData node) {
                            if (node == null) {
                                return;
                            }

                            // No separator is inserted here, so the result depends on the form
                            // getParentPath returns.
                            String summary = node.getParentPath() + node.getName();
                            mSettingsFragment.updatePreferenceSummary("pref_camera_upload_folder_id",
                                    summary);
                        }
                    });
        }
    }

    private void updateCameraUploadIntervalSummary() {
        // Update summary to show the currently set camera upload interval
        String summary = getValueDescription(R.array.pref_camera_upload_interval_values,
                R.array.pref_camera_upload_interval_descriptions, Integer.toString(
                        mSettings.getCameraUploadInterval()));
        mSettingsFragment.updatePreferenceSummary("pref_camera_upload_interval", summary);
    }

    private void updateAppIconSummary() {
        // Update summary to show the currently set app icon
        String summary = getValueDescription(R.array.pref_app_icon_values,
                R.array.pref_app_icon_descriptions, Integer.toString(mSettings.getAppIcon()));
        mSettingsFragment.updatePreferenceSummary("pref_app_icon", summary);
    }

    /**
     * The size is recalculated by walking the cache directories on each call, which happens once
     * per onResume and once per deletion broadcast.
     */
    private void updateCacheSizeSummary() {
        // Update summary to show the currently used cache size
        mSettingsFragment.updatePreferenceSummary("pref_download_cache_current_size", getCacheSize());
    }

    /**
     * Only the camera upload request is handled here. A single granted result continues the enable
     * flow: it opens the picker when no folder is stored yet (id 0), and otherwise sets the flag
     * directly. Any other outcome, including the empty arrays of a cancelled request, clears the
     * flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mSettings.getCameraUploadFolderId() == 0L) {
                        startCameraUploadFolderPickerActivity();
                    } else {
                        mSettings.setCameraUploadEnabled(true);
                    }
                } else {
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activate and change both store the "pin" extra returned by the lock activity. Deactivate
        // clears the PIN and also fingerprint unlock, since enableFingerprintUnlockPref only
        // offers fingerprint while a PIN is set.
        switch (requestCode) {
            case REQUEST_CODE_PIN_CODE_ACTIVATE:
                if (resultCode == RESULT_OK) {
                    String pin = data.getStringExtra("pin");
                    mSettings.setPinCode(pin);
                }
                break;
            case REQUEST_CODE_PIN_CODE_CHANGE:
                if (resultCode == RESULT_OK) {
                    String pin = data.getStringExtra("pin");
                    mSettings.setPinCode(pin);
                }
                break;
            case REQUEST_CODE_PIN_CODE_DEACTIVATE:
                if (resultCode == RESULT_OK) {
                    mSettings.setPinCode(null);
                    // Deactivate fingerprint unlock if pin lock code gets deactivated
                    mSettings.setFingerprintUnlockEnabled(false);
                }
                break;
            case REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER:
                // There are three outcomes. On OK the pick is held pending and the existing-items
                // question is asked. On cancel with a folder already stored, the settings stay as
                // they were. On cancel with no folder (id 0), the flag is cleared, because
                // enabling was waiting on this pick.
                if (resultCode == RESULT_OK || mSettings.getCameraUploadFolderId() != 0L) {
                    if (resultCode == RESULT_OK) {
                        // A missing extra yields 0, the same value used for "no folder".
                        mCameraUploadFolderId = data.getLongExtra("target_node_id", 0L);
                        showCameraUploadExistingDialog();
                    }
                } else {
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
        }
    }

    public void onPinCodeActivateDeactivate() {

        String pinCode = mSettings.getPinCode();

        // With no PIN stored the activate flow starts. Otherwise the deactivate flow starts and
        // the current PIN is passed as the "pin" extra.
        if (pinCode == null) {
            startPinCodeActivateActivity();
        } else {
            startPinCodeDeactivateActivity(pinCode);
        }
    }

    public void onPinCodeChange() {
        startPinCodeChangeActivity(mSettings.getPinCode());
    }

    /**
     * The dialog pre-selects the current timeout as a string from the values array, and the chosen
     * value comes back in onRadioGroupDialogSelect under this tag.
     */
    public void onSelectPinCodeLockTimeout() {
        RadioGroupDialogFragment dialogFragment = RadioGroupDialogFragment.newInstance(
                getResources().getString(R.string.pref_title_lock_timeout),
                getResources().getStringArray(R.array.pref_lock_timeout_values),
                getResources().getStringArray(R.array.pref_lock_timeout_descriptions),
                Integer.toString(mSettings.getPinCodeLockTimeout()));
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PIN_CODE_LOCK_TIMEOUT);
    }

    /**
     * Turning camera upload off takes effect at once. Turning it on follows one of three paths:
     * request permission if it is missing, continuing in onRequestPermissionsResult; open the
     * picker if no folder is stored; or set the flag directly. In the first two paths the flag is
     * written only later, when that step completes.
     */
    public void onCameraUploadEnabled(boolean enabled) {
        if (enabled) {

            if (!mApplication.hasReadExternalStoragePermission()) {

                // Request permissions in separate thread
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // requestPermissions only exists from API 23 on, so on older versions the
                        // thread finishes without doing anything.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS);
                        }
                    }
                }).start();
            } else if (mSettings.getCameraUploadFolderId() == 0L) {
                startCameraUploadFolderPickerActivity();
            } else {
                mSettings.setCameraUploadEnabled(true);
            }
        } else {
            mSettings.setCameraUploadEnabled(false);
        }
    }

    public void onSelectCameraUploadItems() {
        RadioGroupDialogFragment dialogFragment = RadioGroupDialogFragment.newInstance(
                getResources().getString(R.string.pref_title_camera_upload_items),
                getResources().getStringArray(R.array.pref_camera_upload_items_values),
                getResources().getStringArray(R.array.pref_camera_upload_items_descriptions),
                mSettings.getCameraUploadItems());
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_ITEMS);
    }

    /**
     * Turning mobile upload on needs a confirmation and is stored from the dialog callbacks, while
     * turning it off is stored at once. onThumbnailDownloadMobileEnabled follows the same pattern.
     */
    public void onCameraUploadMobileEnabled(boolean enabled) {
        if (enabled) {
            DecisionDialogFragment dialogFragment = DecisionDialogFragment.newInstance(
                    R.string.pref_title_camera_upload_mobile,
                    R.string.pref_message_camera_upload_mobile,
                    R.string.yes,
                    R.string.no);
            dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE);
        } else {
            mSettings.setCameraUploadMobile(false);
        }
    }

    public void onSelectCameraUploadFolder() {
        // Let user choose the camera upload folder
        startCameraUploadFolderPickerActivity();
    }

    public void onSelectCameraUploadInterval() {
        RadioGroupDialogFragment dialogFragment = RadioGroupDialogFragment.newInstance(
                getResources().getString(R.string.pref_title_camera_upload_interval),
                getResources().getStringArray(R.array.pref_camera_upload_interval_values),
                getResources().getStringArray(R.array.pref_camera_upload_interval_descriptions),
                Integer.toString(mSettings.getCameraUploadInterval()));
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_INTERVAL);
    }

    public void onSelectAppIcon() {
        RadioGroupDialogFragment dialogFragment = RadioGroupDialogFragment.newInstance(
                getResources().getString(R.string.pref_title_app_icon),
                getResources().getStringArray(R.array.pref_app_icon_values),
                getResources().getStringArray(R.array.pref_app_icon_descriptions),
                Integer.toString(mSettings.getAppIcon()));
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_APP_ICON);
    }

    /**
     * The confirmed deletion runs in onDecisionDialogPositive, which then offers thumbnail
     * clearing as a second, separate confirmation.
     */
    public void onClearDownloadCache() {
        DecisionDialogFragment dialogFragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_download_cache_clear,
                R.string.pref_message_download_cache_clear,
                R.string.ok,
                R.string.cancel);
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE);
    }

    public void onClearThumbnails() {
        DecisionDialogFragment dialogFragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_thumbnails_clear,
                R.string.pref_message_thumbnails_clear,
                R.string.ok,
                R.string.cancel);
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_THUMBNAILS);
    }

    public void onThumbnailDownloadMobileEnabled(boolean enabled) {
        if (enabled) {
            DecisionDialogFragment dialogFragment = DecisionDialogFragment.newInstance(
                    R.string.pref_title_thumbnail_download_mobile,
                    R.string.pref_message_thumbnail_download_mobile,
                    R.string.yes,
                    R.string.no);
            dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE);
        } else {
            mSettings.setThumbnailDownloadMobile(false);
        }
    }

    public void onShowSystemInfo() {
        Intent i = new Intent(this, SystemInfoActivity.class);
        startActivity(i);
    }

    public void onOpenImprintUrl() {
        // Open the URL in the external web broser app provided by the used device
        openUrlInBrowser(mBrandingHelper.getImprintUrl());
    }

    public void onOpenPrivacyUrl() {
        // Open the URL in the external web broser app provided by the used device
        openUrlInBrowser(mBrandingHelper.getPrivacyUrl());
    }

    public void onShowSoftwareLicenses() {
        Intent i = new Intent(this, LicenseActivity.class);
        startActivity(i);
    }


    /**
     * For the existing-items dialog, both answers commit the pending folder and enable upload;
     * they differ only in the flag sent to the reset. Dialogs whose tag has no case here, and
     * negative answers to the clear dialogs, change nothing.
     */
    @Override
    public void onDecisionDialogPositive(String tag) {
        switch (tag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING:
                mSettings.setCameraUploadEnabled(true);
                mSettings.setCameraUploadFolderId(mCameraUploadFolderId);
                updateCameraUploadFolderSummary();
                // The folder summary is refreshed before the reset so that the new path is shown
                // without waiting for onResume.
                executeResetCameraUpload(true);
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(true);
                break;
            case FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE:
                executeClearDownloadCache();
                // Clearing the download cache does not clear thumbnails; it only opens the
                // thumbnail confirmation, which is handled by the CLEAR_THUMBNAILS case.
                onClearThumbnails();
                break;
            case FRAGMENT_TAG_CLEAR_THUMBNAILS:
                executeClearThumbnails();
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(true);
                break;
        }
    }

    @Override
    public void onDecisionDialogNegative(String tag) {
        switch (tag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING:
                mSettings.setCameraUploadEnabled(true);
                mSettings.setCameraUploadFolderId(mCameraUploadFolderId);
                updateCameraUploadFolderSummary();
                executeResetCameraUpload(false);
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(false);
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(false);
                break;
        }
    }

    /**
     * The selection comes from the values array passed to the dialog. Timeout, interval and icon
     * are parsed to ints, while upload items are stored as the string itself. Each case refreshes
     * its own summary so the change shows at once.
     */
    @Override
    public void onRadioGroupDialogSelect(String tag, String selected) {
        int selectedAsInt;
        switch (tag) {
            case FRAGMENT_TAG_PIN_CODE_LOCK_TIMEOUT:
                selectedAsInt = Integer.parseInt(selected);
                mSettings.setPinCodeLockTimeout(selectedAsInt);
                updatePinCodeLockTimeoutSummary();
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_ITEMS:
                mSettings.setCameraUploadItems(selected);
                updateCameraUploadItemsSummary();
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_INTERVAL:
                selectedAsInt = Integer.parseInt(selected);
                mSettings.setCameraUploadInterval(selectedAsInt);
                updateCameraUploadIntervalSummary();
                break;
            case FRAGMENT_TAG_APP_ICON:
                selectedAsInt = Integer.parseInt(selected);
                mSettings.setAppIcon(selectedAsInt);
                updateAppIconSummary();
                break;
        }
    }

    /**
     * Cancelling leaves every setting as it was.
     */
    @Override
    public void onRadioGroupDialogCancel(String tag) {
    }

    /**
     * Sends the RESET action to the camera upload service, with UPLOAD_EXISTING telling it whether
     * items already on the device should be included.
     */
    public void executeResetCameraUpload(boolean uploadExisting) {
        Intent i = new Intent(this, CameraUploadService.class);
        i.setAction("at.drei.cloud.action.RESET");
        i.putExtra("UPLOAD_EXISTING", uploadExisting);
        startService(i);
    }

    public void executeClearDownloadCache() {
        Intent i = new Intent(this, CacheService.class);
        i.setAction("at.drei.cloud.action.DELETE_CACHE");
        startService(i);
    }

    /**
     * Two separate start requests are sent, one to each service, in the order shown.
     */
    public void executeClearThumbnails() {
        // First cancel any running thumbnail download
        Intent intent = new Intent(this, ThumbnailService.class);
        intent.setAction("at.drei.cloud.action.CANCEL");
        startService(intent);

        // Then delete all thumbnails and meta info
        Intent i = new Intent(this, CacheService.class);
        i.setAction("at.drei.cloud.action.DELETE_THUMBNAILS");
        startService(i);
    }

    /**
     * Called before setContentView; it only needs the branding helper, which onCreate sets up
     * first.
     */
    private void setStatusBarColor() {
        int colorValue = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, colorValue);
    }

    /**
     * Needs mToolbar, so it must run after the toolbar has been found in onCreate.
     */
    private void setToolBarColor() {
        int colorValue = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, colorValue);
        colorValue = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, colorValue);
    }

    private void startPinCodeActivateActivity() {
        Intent intent = new Intent(SettingsActivity.this, AppLockActivity.class);
        intent.setAction("activate_pin");
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_ACTIVATE);
    }

    private void startPinCodeChangeActivity(String pinCode) {
        Intent intent = new Intent(SettingsActivity.this, AppLockActivity.class);
        intent.setAction("change_pin");
        intent.putExtra("pin", pinCode);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_CHANGE);
    }

    private void startPinCodeDeactivateActivity(String pinCode) {
        Intent intent = new Intent(SettingsActivity.this, AppLockActivity.class);
        intent.setAction("deactivate_pin");
        intent.putExtra("pin", pinCode);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_DEACTIVATE);
    }

    /**
     * The picker's result returns through onActivityResult as the "target_node_id" extra under
     * REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER.
     */
    private void startCameraUploadFolderPickerActivity() {
        Intent i = new Intent(SettingsActivity.this, PickerActivity.class);
        i.setAction("pick_target");
        i.putExtra("check_encryption_setup", true);
        startActivityForResult(i, REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER);
    }

    /**
     * "Yes" resets camera upload with existing items included and "no" without them; both answers
     * commit the pending folder.
     */
    private void showCameraUploadExistingDialog() {
        DecisionDialogFragment dialogFragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_camera_upload_existing,
                R.string.pref_message_camera_upload_existing,
                R.string.yes,
                R.string.no);
        dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING);
    }

    /**
     * The two resource arrays are parallel, so the description at the matching index is returned.
     * With values {"0","60"} and descriptions {"Immediately","1 minute"}, the value "60" matches
     * at index 1 and gives "1 minute". The first match wins, no match returns "", and the
     * descriptions array must be at least as long as the values array.
     */
    private String getValueDescription(int valuesArrayId, int descriptionsArrayId, String value) {
        String[] values = getResources().getStringArray(valuesArrayId);
        String[] descriptions = getResources().getStringArray(descriptionsArrayId);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return descriptions[i];
            }
        }
        return "";
    }

    /**
     * The three subdirectories of the internal files directory are added into one total. A
     * directory that does not exist is not a directory, and File.length returns 0 for it, so it
     * adds nothing.
     */
    private String getCacheSize() {
        File downloads = new File(getFilesDir().getAbsolutePath() + "/downloads");
        File images = new File(getFilesDir().getAbsolutePath() + "/images");
        File thumbnails = new File(getFilesDir().getAbsolutePath() + "/thumbnails");

        long totalSize = 0;

        totalSize += getFolderSize(downloads);
        totalSize += getFolderSize(images);
        totalSize += getFolderSize(thumbnails);

        return FormatUtils.createReadableByteCountString(totalSize);
    }

    /**
     * Files add their length and directories recurse into their entries. For example, a directory
     * holding files of 100 and 250 bytes plus a subdirectory with one 50-byte file gives 400.
     */
    private long getFolderSize(File fileOrDirectory) {
        long length = 0;

        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File file : files) {
                length += getFolderSize(file);
            }
        } else {
            length += fileOrDirectory.length();
        }

        return length;
    }

    /**
     * The system chooses the app that handles the VIEW intent for the parsed URI.
     */
    private void openUrlInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
