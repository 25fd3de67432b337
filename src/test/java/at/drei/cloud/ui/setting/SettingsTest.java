/*
 * Drives the settings screen through Robolectric against the test server. Each test signs in,
 * waits for the account, reaches a screen through the drawer, then taps preference rows and
 * answers the dialogs they raise. It checks the stored settings, the rows' summaries and the
 * intents the screens start. The helpers share one order: fragment and click idle the main looper
 * first so pending UI work has run, click finds a row by identity in the list adapter, and answer
 * presses a button on the dialog fragment found by its tag. Cache files are written straight into
 * the app's files folder so the size and clearing logic has bytes to measure.
 */
package at.drei.cloud.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.ui.directory.DirectoryActivity;
import at.drei.cloud.util.FormatUtils;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;


/**
 * The settings screen reached from the drawer (cache, thumbnails on mobile data, lock
 * timeout), the launcher icon, system info, software licenses and the support page.
 */
public class SettingsTest extends ServerTestCase {

    /**
     * Writes 3000 bytes of downloads and 2000 of thumbnails, so the size row must start at the
     * readable form of 5000; with both clearing questions confirmed, both files go and the summary
     * falls to "0 B".
     */
    @Test
    public void settingsClearCacheAndChangeOptions() throws Exception {
        DreiCloudApplication app = AppDriver.app();
        File download = write(new File(app.getFilesDir(), "downloads/17"), 3000);
        File thumbnail = write(new File(app.getFilesDir(), "thumbnails/17"), 2000);
        // A PIN is set, and the app was just unlocked
        app.getSettings().setPinCode("1234");
        app.getStates().setLockTime(System.currentTimeMillis());

        SettingsActivity settings = openSettings();
        PreferenceFragment fragment = fragment(settings);
        assertEquals(FormatUtils.createReadableByteCountString(5000),
                fragment.findPreference("pref_download_cache_current_size").getSummary().toString());

        // Clear download cache, then (second dialog) thumbnails
        click(fragment, "pref_download_cache_clear");
        // The thumbnails question follows the download cache one, so the answers go in this order;
        // answer throws an AssertionError if the dialog under a tag is not there yet.
        answer(settings, "clear_download_cache_fragment", DialogInterface.BUTTON_POSITIVE);
        answer(settings, "clear_thumbnails_fragment", DialogInterface.BUTTON_POSITIVE);
        // Files and summary are polled because they may change only after the click has returned.
        AppDriver.waitFor(() -> !download.exists() && !thumbnail.exists());
        AppDriver.waitFor(() -> "0 B".equals(String.valueOf(
                fragment.findPreference("pref_download_cache_current_size").getSummary())));

        // Thumbnails over mobile data need a confirmation
        assertFalse(app.getSettings().isThumbnailDownloadMobile());
        // Ticking the checkbox raises a confirmation, and the setting is read only after it is
        // answered; the declined case in the next test shows it stays off without one.
        click(fragment, "pref_thumbnail_download_mobile");
        answer(settings, "thumbnail_download_mobile_fragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSettings().isThumbnailDownloadMobile());

        // Lock timeout (enabled while a PIN is set)
        click(fragment, "pref_pin_code_lock_timeout");
        DialogFragment dialog = dialog(settings, "pin_code_lock_timeout_fragment");
        RadioGroup group = dialog.getDialog().findViewById(R.id.container_radio_buttons);
        // Each radio button carries its timeout as a string tag; the "60" button is labelled one
        // minute and the stored timeout must then read 60.
        RadioButton oneMinute = group.findViewWithTag("60");
        assertEquals("After 1 minute", oneMinute.getText().toString());
        oneMinute.performClick();
        // Runs the work the click posted so the stored timeout and the row's summary are updated
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, app.getSettings().getPinCodeLockTimeout());
        assertEquals("After 1 minute", fragment.findPreference("pref_pin_code_lock_timeout").getSummary().toString());
    }

    /**
     * Declining the second question keeps the thumbnails; thumbnails over mobile data stay off
     * when not confirmed.
     */
    @Test
    public void declinedQuestionsKeepSettings() throws Exception {
        // Same 3000 and 2000 bytes as above; with the thumbnails question declined only the
        // downloads go, so the summary must settle on the readable form of 2000.
        DreiCloudApplication app = AppDriver.app();
        File download = write(new File(app.getFilesDir(), "downloads/17"), 3000);
        File thumbnail = write(new File(app.getFilesDir(), "thumbnails/17"), 2000);

        SettingsActivity settings = openSettings();
        PreferenceFragment fragment = fragment(settings);
        click(fragment, "pref_download_cache_clear");
        answer(settings, "clear_download_cache_fragment", DialogInterface.BUTTON_POSITIVE);
        answer(settings, "clear_thumbnails_fragment", DialogInterface.BUTTON_NEGATIVE);
        AppDriver.waitFor(() -> FormatUtils.createReadableByteCountString(2000).equals(String.valueOf(
                fragment.findPreference("pref_download_cache_current_size").getSummary())));
        assertFalse(download.exists());
        assertTrue(thumbnail.exists());

        click(fragment, "pref_thumbnail_download_mobile");
        answer(settings, "thumbnail_download_mobile_fragment", DialogInterface.BUTTON_NEGATIVE);
        // Both the stored flag and the checkbox must stay off, so the row does not show a state
        // the settings do not hold.
        assertFalse(app.getSettings().isThumbnailDownloadMobile());
        assertFalse(((CheckBoxPreference) fragment.findPreference("pref_thumbnail_download_mobile")).isChecked());
    }

    /** A cache folder that is gone does not stop the clearing of the others. */
    @Test
    public void clearCacheUpdatesSizeWhenImagesFolderIsMissing() throws Exception {
        DreiCloudApplication app = AppDriver.app();
        File download = write(new File(app.getFilesDir(), "downloads/17"), 3000);
        // The delete is asserted, so the test fails if the images folder did not exist beforehand;
        // with it gone, the size row counts the 3000 download bytes alone and clearing must still
        // reach "0 B".
        assertTrue(new File(app.getFilesDir(), "images").delete());

        SettingsActivity settings = openSettings();
        PreferenceFragment fragment = fragment(settings);
        assertEquals(FormatUtils.createReadableByteCountString(3000),
                fragment.findPreference("pref_download_cache_current_size").getSummary().toString());
        click(fragment, "pref_download_cache_clear");
        answer(settings, "clear_download_cache_fragment", DialogInterface.BUTTON_POSITIVE);
        answer(settings, "clear_thumbnails_fragment", DialogInterface.BUTTON_NEGATIVE);
        AppDriver.waitFor(() -> "0 B".equals(String.valueOf(
                fragment.findPreference("pref_download_cache_current_size").getSummary())));
        assertFalse(download.exists());
    }

    /**
     * No settings row offers the icon, so the value is set through the settings object; value 2
     * must leave only the Red alias of the three enabled, and the launcher intent must resolve to
     * it.
     */
    @Test
    public void appIconSwitchesLauncherAlias() throws Exception {
        DreiCloudApplication app = AppDriver.app();
        SettingsActivity settings = openSettings();
        // The screen offers no row for it
        assertNull(fragment(settings).findPreference("pref_app_icon"));

        app.getSettings().setAppIcon(2);
        // Idles the main looper so any change the setting posts has run before the component
        // states are read.
        shadowOf(Looper.getMainLooper()).idle();

        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, "at.drei.cloud.StartActivityDefault")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, "at.drei.cloud.StartActivityRed")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, "at.drei.cloud.StartActivityWhite")));
        assertEquals("at.drei.cloud.StartActivityRed", AppDriver.launcherIntent().getComponent().getClassName());
    }

    /**
     * User name, server URL, server version and app version appear as preference summaries; the
     * share action must send the same values in an ACTION_SEND wrapped in a chooser, each after ":
     * " and ending in a newline.
     */
    @Test
    public void systemInfoShownAndShared() throws Exception {
        SettingsActivity settings = openSettings();
        click(fragment(settings), "pref_system_info");
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class,
                next(settings, SystemInfoActivity.class)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) info.getFragmentManager()
                .findFragmentByTag("system_info_fragment");
        assertEquals("demo@example.com", fragment.findPreference("username").getSummary());
        assertEquals(mServer.url(), fragment.findPreference("server_name").getSummary());
        assertEquals("4.30.0", fragment.findPreference("server_version").getSummary());
        assertEquals("5.12.2", fragment.findPreference("app_version").getSummary());

        // Idles so the toolbar menu is filled before the share item is looked up and fired.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) info.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        menu.performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(": demo@example.com\n"));
        assertTrue(text, text.contains(": " + mServer.url() + "\n"));
        assertTrue(text, text.contains(": 4.30.0\n"));
        assertTrue(text, text.contains(": 5.12.2\n"));
    }

    /**
     * The licenses text must equal the bundled string and must not be empty; the imprint and
     * privacy rows then start ACTION_VIEW intents at the branding helper's URLs.
     */
    @Test
    public void softwareLicensesAndLinks() throws Exception {
        SettingsActivity settings = openSettings();
        click(fragment(settings), "pref_software_licenses");
        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class,
                next(settings, LicenseActivity.class)).setup().get();
        TextView text = licenses.findViewById(R.id.view_licenses);
        assertEquals(licenses.getString(R.string.software_licenses), text.getText().toString());
        assertNotEquals("", text.getText().toString());

        // Imprint and privacy open in the browser
        click(fragment(settings), "pref_imprint");
        Intent imprint = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, imprint.getAction());
        assertEquals(Uri.parse(AppDriver.app().getBrandingHelper().getImprintUrl()), imprint.getData());
        click(fragment(settings), "pref_privacy");
        assertEquals(Uri.parse(AppDriver.app().getBrandingHelper().getPrivacyUrl()),
                shadowOf(settings).getNextStartedActivity().getData());
    }

    /**
     * The drawer's support item opens the branding helper's support URL in the browser, and that
     * URL must use https.
     */
    @Test
    public void supportOpensSupportUrl() throws Exception {
        DirectoryActivity directory = mainScreen();

        drawer(directory, R.id.nav_support);
        Intent intent = shadowOf(directory).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A build with build-time branding keeps its own support page
        assertEquals(Uri.parse(AppDriver.app().getBrandingHelper().getSupportUrl()), intent.getData());
        assertEquals("https", intent.getData().getScheme());
    }

    // Helpers

    /**
     * Signs in (which loads the account) and opens the main screen.
     */
    private DirectoryActivity mainScreen() throws Exception {
        DirectoryActivity directory = openDirectory().get();
        // The account read goes through AppDriver.inBackground and is polled until it returns
        // non-null, so the drawer is used only after the account has loaded.
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> AppDriver.app().getUserData()) != null);
        return directory;
    }

    /**
     * Builds the settings activity from the intent the drawer tap started; next asserts the target
     * class, so a tap that opens another screen fails here.
     */
    private SettingsActivity openSettings() throws Exception {
        DirectoryActivity directory = mainScreen();
        drawer(directory, R.id.nav_settings);
        return Robolectric.buildActivity(SettingsActivity.class, next(directory, SettingsActivity.class))
                .setup().get();
    }

    private static void drawer(DirectoryActivity directory, int itemId) {
        // performIdentifierAction runs the item's selection handling without the drawer having to
        // be opened first.
        NavigationView navigation = directory.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
     * next one; when nothing was started it returns null and getComponent throws a
     * NullPointerException.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Settings use the platform PreferenceFragment, so the fragment is looked up in the platform
     * fragment manager, not the support one, after idling so it is attached.
     */
    private static PreferenceFragment fragment(SettingsActivity settings) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings_fragment");
    }

    /**
     * Taps the row of the preference in the fragment's list.
     */
    private static void click(PreferenceFragment fragment, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched to the preference by identity with the adapter's items; a
            // preference missing from the list, such as one removed from the screen, ends in the
            // AssertionError naming the key.
            if (adapter.getItem(i) == preference) {
                // performItemClick with a null view still runs the list's item click handling,
                // which the fragment routes to the preference.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("Row not shown: " + key);
    }

    /**
     * Dialogs live in the support fragment manager, unlike the settings fragment; a tag with no
     * fragment fails with the tag in the message.
     */
    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            throw new AssertionError("Dialog not shown: " + tag);
        }
        return dialog;
    }

    /**
     * The cast means a dialog that is not an AppCompat AlertDialog throws ClassCastException; the
     * looper is idled after the click so the answer's effects and any follow-up dialog are in
     * place.
     */
    private static void answer(AppCompatActivity activity, String tag, int button) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the file with size zero bytes, creating missing parent folders, so its length alone
     * sets what the cache size counts.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
