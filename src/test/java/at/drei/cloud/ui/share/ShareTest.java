/*
 * Creates download shares of files and upload shares of rooms through the app's screens against
 * the test server, and checks both what the screens show and what the server then holds. A test
 * opens the main screen into mDirectory, opens a node's More sheet, taps a create container and
 * builds the create screen from the intent it starts, keeping its controller in mCreate. The
 * password screen and the detail screen are built the same way from started intents, and a
 * password result is fed back to the create screen by hand. Dialogs are found by fragment tag and
 * searched by text, and server state is read back through the admin SDK or the admin API.
 */
package at.drei.cloud.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.Node;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Download shares of files and upload shares of rooms, created from the More sheet of
 * the main screen, their password, and the detail screen that hands on the link, the QR code and
 * the password; then the rules and server errors these rest on.
 */
public class ShareTest extends ServerTestCase {

    /**
     * Main screen of the current test; createShare, moreSheet and assertLimitDialog read it, so
     * openMain or openCreateShare must set it first.
     */
    private DirectoryActivity mDirectory;
    /**
     * Controller of the most recently built create screen, kept so done can pause and stop it, a
     * test can recreate it and assertLimitDialog can destroy it.
     */
    private ActivityController<CreateShareActivity> mCreate;

    /**
     * Sets an expiry ten days ahead and a limit of 5 downloads; the detail screen must show the
     * date as d. MMM yyyy and "0 of 5 downloads" with no password action, and the server must
     * count one download share on the file.
     */
    @Test
    public void createDownloadShareFromMoreSheet() throws Exception {
        long roomId = room("Team");
        Node file = upload(roomId, "report.pdf");

        CreateShareActivity create = openCreateShare("Team", "report.pdf", R.id.container_create_download_share);
        // The expiry picker starts tomorrow at the earliest; the user picks a day ten days ahead.
        create.findViewById(R.id.container_expire_date).performClick();
        AppDriver.waitFor(() -> dialogView(create, "date_fragment_dialog") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) create.getSupportFragmentManager()
                .findFragmentByTag("date_fragment_dialog")).getDialog();
        Calendar expiry = Calendar.getInstance();
        // The picker's minimum lies after the current time, so today cannot be picked.
        assertTrue(picker.getDatePicker().getMinDate() > expiry.getTimeInMillis());
        expiry.add(Calendar.DAY_OF_MONTH, 10);
        // updateDate takes the month zero-based, as Calendar.MONTH gives it.
        picker.getDatePicker().updateDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH),
                expiry.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The limit options sit in the advanced section, which must be expanded before its
        // container can be tapped.
        create.findViewById(R.id.button_show_advanced).performClick();
        create.findViewById(R.id.container_limit_count).performClick();
        pickRadio(create, "limit_count_dialog", "5 downloads");

        DetailShareActivity detail = done(create);
        assertEquals(new SimpleDateFormat("d. MMM yyyy", Locale.getDefault()).format(expiry.getTime()),
                text(detail, R.id.view_expire_date_value));
        assertEquals("0 of 5 downloads", text(detail, R.id.view_download_count_value));
        assertEquals(View.GONE, detail.findViewById(R.id.container_action_password).getVisibility());
        assertEquals(Integer.valueOf(1), admin().nodes().getNode(file.getId()).getCntDownloadShares());
    }

    /**
     * The room itself is the node here, with room null keeping the listing at the top; the upload
     * share on the server must carry the room's name, target its id and allow 10 slots.
     */
    @Test
    public void createUploadShareFromMoreSheet() throws Exception {
        long roomId = room("Inbox");

        CreateShareActivity create = openCreateShare(null, "Inbox", R.id.container_create_upload_share);
        create.findViewById(R.id.button_show_advanced).performClick();
        create.findViewById(R.id.container_limit_count).performClick();
        pickRadio(create, "limit_count_dialog", "10 uploads");

        DetailShareActivity detail = done(create);
        assertEquals("0 of 10 uploads", text(detail, R.id.view_upload_count_value));
        JSONObject share = uploadShares().getJSONObject(0);
        assertEquals("Inbox", share.getString("name"));
        assertEquals(roomId, share.getLong("targetId"));
        assertEquals(10, share.getInt("maxSlots"));
    }

    /**
     * The order download, upload, download puts each check right after a screen of the other type,
     * and each dialog must show the title, option and unit of its own type.
     */
    @Test
    public void limitDialogsShowTheirOwnTexts() throws Exception {
        room("Inbox");
        mDirectory = openMain();
        // Opened in turn, each limit dialog shows its own texts, whichever was opened before.
        assertLimitDialog(R.id.container_create_download_share, R.string.shares_dialog_limit_downloads_title,
                "5 downloads", R.string.shares_dialog_limit_downloads_unit);
        assertLimitDialog(R.id.container_create_upload_share, R.string.shares_dialog_limit_uploads_title,
                "10 uploads", R.string.shares_dialog_limit_uploads_unit);
        assertLimitDialog(R.id.container_create_download_share, R.string.shares_dialog_limit_downloads_title,
                "5 downloads", R.string.shares_dialog_limit_downloads_unit);
    }

    @Test
    public void sharePasswordProtectsTheShare() throws Exception {
        long roomId = room("Team");
        upload(roomId, "report.pdf");
        CreateShareActivity create = openCreateShare("Team", "report.pdf", R.id.container_create_download_share);

        // Meets the server's share password policy: 8 characters with letters and digits.
        setPassword(create, "letters123");
        // After the password screen hands back its result, the create screen shows the generic set
        // text, not the password.
        assertEquals(getString(R.string.shares_option_value_set), text(create, R.id.view_password_value));

        DetailShareActivity detail = done(create);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.container_action_password).getVisibility());
        // The detail screen gets the created share as the parcelable download_share extra, whose
        // isProtected must be true.
        assertTrue(((DownloadShareData) detail.getIntent().getParcelableExtra("download_share")).isProtected());
    }

    @Test
    public void detailSharesLinkQrCodeAndPassword() throws Exception {
        long roomId = room("Team");
        upload(roomId, "report.pdf");
        CreateShareActivity create = openCreateShare("Team", "report.pdf", R.id.container_create_download_share);
        setPassword(create, "letters123");
        DetailShareActivity detail = done(create);
        // The access key taken from the share forms the end of the public link checked below.
        String accessKey = ((DownloadShareData) detail.getIntent().getParcelableExtra("download_share")).getAccessKey();

        // The QR code comes from the server.
        ImageView qrCode = detail.findViewById(R.id.image_qr_code);
        AppDriver.waitFor(() -> qrCode.getDrawable() instanceof BitmapDrawable);
        // The server's QR image is decoded in full; its width is checked here and the shared
        // copy's height below against the same 216.
        assertEquals(216, ((BitmapDrawable) qrCode.getDrawable()).getBitmap().getWidth());

        detail.findViewById(R.id.container_action_link).performClick();
        assertEquals(mServer.url() + "/#/public/shares-downloads/" + accessKey,
                sent(detail).getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.container_action_qr_code).performClick();
        // The QR code is handed on as a content URI of the qrCodes authority, and reading it back
        // must give an image of the same size.
        Uri uri = sent(detail).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("at.drei.cloud.qrCodes", uri.getAuthority());
        try (InputStream in = detail.getContentResolver().openInputStream(uri)) {
            assertEquals(216, BitmapFactory.decodeStream(in).getHeight());
        }

        detail.findViewById(R.id.container_action_password).performClick();
        // The password action sends the plain password that was set earlier.
        assertEquals("letters123", sent(detail).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharePasswordRulesFollowServerPolicies() throws Exception {
        // Sets the share password policy to at least 10 characters with upper case and special
        // characters, rejecting user info and keyboard patterns; the screen must show only the
        // matching requirement rows.
        adminRequest("PUT", "/admin/config", "{\"sharesPasswordPolicies\": {\"minLength\": 10,"
                + " \"characterTypes\": [\"UPPERCASE\", \"SPECIAL\"], \"rejectUserInfo\": true,"
                + " \"rejectKeyboardPatterns\": true}}");
        upload(room("Team"), "report.pdf");
        SharePasswordActivity password = openPassword(
                openCreateShare("Team", "report.pdf", R.id.container_create_download_share));

        assertEquals(getString(R.string.password_requirement_length).replace("%1$d", "10"),
                text(password, R.id.text_requirement_length));
        assertEquals(View.VISIBLE, password.findViewById(R.id.container_requirement_upper_case_letter).getVisibility());
        assertEquals(View.VISIBLE, password.findViewById(R.id.container_requirement_special_character).getVisibility());
        assertEquals(View.GONE, password.findViewById(R.id.container_requirement_letter).getVisibility());
        assertEquals(View.GONE, password.findViewById(R.id.container_requirement_numeric_character).getVisibility());

        // Each entry pairs a password with the resource name of the error it must raise:
        // "Abc-defgh" has 9 characters, "Abcdefghijk" has no special character, "Demo-Abcdefg"
        // contains user info and "Qwer-Abcdefg" a keyboard run.
        String[][] rejected = {
                {"Abc-defgh", "password_error_message_too_weak"},
                {"Abcdefghijk", "password_error_message_too_weak"},
                {"Demo-Abcdefg", "password_error_message_contains_user_info"},
                {"Qwer-Abcdefg", "password_error_message_contains_keyboard_pattern"},
        };
        for (String[] entry : rejected) {
            enterPassword(password, entry[0]);
            // Error strings are looked up by name through getIdentifier; the password is the
            // assertion message, so a failing case names itself.
            assertEquals(entry[0], getString(password.getResources().getIdentifier(entry[1], "string",
                    password.getPackageName())), errorMessage(password));
            assertTrue(!password.isFinishing());
            // Dismisses the error so that errorDialog finds the next one rather than this, which
            // would still be showing.
            errorDialog(password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "Xy-Abcdefgh" has 11 characters with upper case and a special character and none of the
        // rejected contents, so the screen finishes and returns it as the password extra.
        enterPassword(password, "Xy-Abcdefgh");
        assertTrue(password.isFinishing());
        assertEquals("Xy-Abcdefgh", shadowOf(password).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void shareRefusedByServerShowsError() throws Exception {
        long roomId = room("Team");
        Node file = upload(roomId, "report.pdf");
        // With manageDownloadShare removed on the room, done must show the permission error text,
        // start no detail screen and leave the file with zero download shares.
        adminRequest("PUT", "/admin/rooms/" + roomId + "/permissions", "{\"manageDownloadShare\": false}");
        CreateShareActivity create = openCreateShare("Team", "report.pdf", R.id.container_create_download_share);

        shadowOf(create).clickMenuItem(R.id.action_share_setting_done);
        assertEquals(getString(DreiCloudResponseCode.PERMISSION_ERROR.getTextResId()),
                errorMessage(create));
        assertNull(shadowOf(create).peekNextStartedActivity());
        assertEquals(Integer.valueOf(0), admin().nodes().getNode(file.getId()).getCntDownloadShares());
    }

    @Test
    public void encryptedRoomAsksForEncryptionBeforeUploadShare() throws Exception {
        long roomId = room("Secret");
        adminRequest("PUT", "/admin/rooms/" + roomId + "/encryption", "{\"encrypted\": true}");
        mDirectory = openMain();

        // No download share of an encrypted room; an upload share needs the user's key pair first.
        View sheet = moreSheet("Secret");
        assertEquals(View.GONE, sheet.findViewById(R.id.container_create_download_share).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.container_create_upload_share).getVisibility());
        sheet.findViewById(R.id.container_create_upload_share).performClick();
        // Instead of the create screen the app shows the encryption setup dialog; nothing is
        // started and the server holds no upload share.
        AppDriver.waitFor(() -> dialogView(mDirectory, "encryption_setup_fragment") != null);
        assertNull(shadowOf(mDirectory).peekNextStartedActivity());
        assertEquals(0, uploadShares().length());
    }

    @Test
    public void uploadShareNamesFollowServerVersion() throws Exception {
        // Servers before 4.10.0 want names unique: the app numbers them.
        adminRequest("PUT", "/admin/config", "{\"version\": \"4.9.0\"}");
        room("Inbox");
        mDirectory = openMain();
        done(createShare("Inbox", R.id.container_create_upload_share));
        done(createShare("Inbox", R.id.container_create_upload_share));
        List<String> names = uploadShareNames();
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.get(0).startsWith("Inbox_") && names.get(1).startsWith("Inbox_"));
        assertTrue(names.toString(), !names.get(0).equals(names.get(1)));
        // Each takes the next number after the shares the room already has.
        assertTrue(names.toString(), names.contains("Inbox_1") && names.contains("Inbox_2"));

        // From 4.10.0 on every upload share takes the room's name.
        adminRequest("PUT", "/admin/config", "{\"version\": \"4.10.0\"}");
        // The two shares made under 4.9.0 are still there, so only the two new ones must be named
        // exactly Inbox.
        done(createShare("Inbox", R.id.container_create_upload_share));
        done(createShare("Inbox", R.id.container_create_upload_share));
        names = uploadShareNames();
        assertEquals(names.toString(), 2, Collections.frequency(names, "Inbox"));
    }

    @Test
    public void uploadShareOptionDialogsTakeEmptyQuotaAndKeepNoteDescription() throws Exception {
        room("Inbox");
        CreateShareActivity create = openCreateShare(null, "Inbox", R.id.container_create_upload_share);
        create.findViewById(R.id.button_show_advanced).performClick();
        create.findViewById(R.id.container_max_quota).performClick();
        pickRadio(create, "limit_quota_dialog", "500 MB");
        assertEquals("500.0 MB", text(create, R.id.view_max_quota_value));

        // A custom quota cleared and confirmed means no limit.
        create.findViewById(R.id.container_max_quota).performClick();
        // Custom switches the dialog to a text field; emptying it and confirming must set the
        // quota to off instead of failing.
        pickRadio(create, "limit_quota_dialog", getString(R.string.dialog_advanced_radio_group_custom));
        ((EditText) dialogView(create, "limit_quota_dialog").findViewById(R.id.view_quota_value)).setText("");
        ((AlertDialog) ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("limit_quota_dialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(getString(R.string.shares_option_value_off), text(create, R.id.view_max_quota_value));

        // The note dialog shows its description again after the screen is recreated.
        create.findViewById(R.id.container_notes).performClick();
        AppDriver.waitFor(() -> dialogView(create, "note_fragment_dialog") != null);
        // recreate runs the create screen through its state saving; the note dialog must come back
        // under its tag on the new activity, which is why mCreate.get() is read again.
        mCreate.recreate();
        AppDriver.waitFor(() -> dialogView(mCreate.get(), "note_fragment_dialog") != null);
        TextView description = dialogView(mCreate.get(), "note_fragment_dialog").findViewById(R.id.view_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(getString(R.string.shares_dialog_notes_description), description.getText().toString());
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Logs in and opens the main screen, which fetches the user's account when it resumes; a user
     * looks at it before tapping.
     */
    private DirectoryActivity openMain() throws Exception {
        DirectoryActivity directory = openDirectory().get();
        AppDriver.waitFor(() -> AppDriver.app().getUserData() != null);
        return directory;
    }

    /** Logs in, opens the room (null: stays at the top) and opens the create screen from the
     * More sheet of the node. */
    private CreateShareActivity openCreateShare(String room, String name, int container) throws Exception {
        mDirectory = openMain();
        if (room != null) {
            tapNode(mDirectory, room);
        }
        // With room null the node is looked up in the top-level listing.
        return createShare(name, container);
    }

    /** Opens the More sheet of the node shown on the main screen and taps the container; builds the
     * create screen that the app starts and waits for its options. */
    private CreateShareActivity createShare(String name, int container) throws Exception {
        moreSheet(name).findViewById(container).performClick();
        Intent intent = nextStarted(mDirectory);
        assertEquals(CreateShareActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is kept in mCreate so done, recreation and assertLimitDialog can drive
        // the screen's lifecycle.
        mCreate = Robolectric.buildActivity(CreateShareActivity.class, intent).setup();
        CreateShareActivity create = mCreate.get();
        // Polls for the advanced button, which the tests tap first, so the options layout is in
        // place before the screen is returned.
        AppDriver.waitFor(() -> create.findViewById(R.id.button_show_advanced) != null);
        return create;
    }

    /** Taps the More icon of the node shown on the main screen and returns the sheet's view. */
    private View moreSheet(String name) throws Exception {
        // The node may not be listed yet, so its position is polled; its row is then built from
        // the adapter, and clicking its More icon reaches the click handler that the adapter set
        // on it.
        AppDriver.waitFor(() -> nodePosition(mDirectory, name) >= 0);
        ListView list = nodeList(mDirectory);
        list.getAdapter().getView(nodePosition(mDirectory, name), null, list).findViewById(R.id.icon_more).performClick();
        AppDriver.waitFor(() -> dialogView(mDirectory, "more_fragment") != null);
        return dialogView(mDirectory, "more_fragment");
    }

    /** Opens the create screen of the room Inbox and its limit dialog, and checks the dialog's
     * title, an option and the unit of its custom value. */
    private void assertLimitDialog(int container, int title, String option, int unit) throws Exception {
        // Uses the current mDirectory, so openMain must have run; the create screen is destroyed
        // at the end so the next call builds a fresh one.
        CreateShareActivity create = createShare("Inbox", container);
        create.findViewById(R.id.button_show_advanced).performClick();
        create.findViewById(R.id.container_limit_count).performClick();
        AppDriver.waitFor(() -> dialogView(create, "limit_count_dialog") != null);
        View dialog = dialogView(create, "limit_count_dialog");
        assertNotNull(findByText(dialog, getString(title)));
        assertNotNull(findByText(dialog, option));
        assertEquals(getString(unit), ((TextView) dialog.findViewById(R.id.view_count_items_unit)).getText().toString());
        mCreate.pause().stop().destroy();
    }

    /** Taps the password option and builds the password screen that the app starts. */
    private SharePasswordActivity openPassword(CreateShareActivity create) throws Exception {
        create.findViewById(R.id.container_password).performClick();
        // Only peeks, so the intent stays queued; setPassword takes it later with
        // getNextStartedActivity as the request to answer.
        Intent intent = shadowOf(create).peekNextStartedActivity();
        assertEquals(SharePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The policy id must be 2; a missing extra reads as the default 0 and fails.
        assertEquals(2, intent.getLongExtra("password_policies_id", 0));
        return Robolectric.buildActivity(SharePasswordActivity.class, intent).setup().get();
    }

    /** Sets the password through the password screen, which hands it back to the create screen. */
    private void setPassword(CreateShareActivity create, String text) throws Exception {
        SharePasswordActivity password = openPassword(create);
        enterPassword(password, text);
        assertTrue(password.isFinishing());
        // receiveResult hands the password screen's result code and data to the create screen as
        // the answer to the started intent.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(),
                shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
    }

    private static void enterPassword(SharePasswordActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.view_password)).setText(password);
        // The done action checks the password and either finishes the screen or shows an error
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.action_done);
    }

    /** Taps the done action and builds the detail screen that the app starts, which covers the
     * create screen. */
    private DetailShareActivity done(CreateShareActivity create) throws Exception {
        shadowOf(create).clickMenuItem(R.id.action_share_setting_done);
        Intent intent = nextStarted(create);
        assertEquals(DetailShareActivity.class.getName(), intent.getComponent().getClassName());
        // The create screen is paused and stopped but not destroyed, as when the detail screen
        // covers it, so mCreate stays usable afterwards.
        mCreate.pause().stop();
        return Robolectric.buildActivity(DetailShareActivity.class, intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // Polls because the start may follow asynchronous work; getNextStartedActivity then
        // removes the intent from the queue.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent inside the chooser that the screen started. */
    private static Intent sent(Activity activity) throws Exception {
        // Sharing goes through a chooser, so the ACTION_SEND intent is unwrapped from its
        // EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Taps the radio button with this text in the dialog shown under the tag. */
    private static void pickRadio(AppCompatActivity activity, String tag, String text) throws Exception {
        AppDriver.waitFor(() -> dialogView(activity, tag) != null);
        // Radio options are found by exact text, so the text must match the label, unit included.
        View button = findByText(dialogView(activity, tag), text);
        assertNotNull(text, button);
        button.performClick();
    }

    private static View dialogView(AppCompatActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Only a showing dialog counts, so a dismissed dialog fragment still held by the manager
        // reads as absent and waitFor keeps polling.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing()) {
            return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
        }
        return null;
    }

    private static View findByText(View view, String text) {
        // Depth-first over the view tree, returning the first TextView, buttons included, whose
        // text matches exactly; null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the error dialog that the screen shows. */
    private static String errorMessage(AppCompatActivity activity) throws Exception {
        AppDriver.waitFor(() -> errorDialog(activity) != null);
        // Reads the message view of whichever showing AlertDialog errorDialog finds first.
        return ((TextView) errorDialog(activity).findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog errorDialog(AppCompatActivity activity) {
        // Returns the first showing AlertDialog in getFragments order, whatever its tag.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() instanceof AlertDialog
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    private static String getString(int id) {
        return AppDriver.app().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long room(String name) throws Exception {
        return admin().nodes().createRoom(new CreateRoomRequest.Builder(name).build()).getId();
    }

    private Node upload(long parentId, String name) throws Exception {
        // The file's content is its own name in the platform's default charset, so each upload is
        // small and not empty.
        byte[] data = name.getBytes();
        return admin().nodes().uploadFile("upload", new FileUploadRequest.Builder(parentId, name).build(),
                new ByteArrayInputStream(data), data.length, null);
    }

    /** The server's upload shares, read through its admin API. */
    private JSONArray uploadShares() throws Exception {
        // Returns the items array of the admin API response; uploadShareNames reads each entry's
        // name from it in the order given.
        return new JSONObject(adminRequest("GET", "/admin/api/v4/shares/uploads", null)).getJSONArray("items");
    }

    private List<String> uploadShareNames() throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray shares = uploadShares();
        for (int i = 0; i < shares.length(); i++) {
            names.add(shares.getJSONObject(i).getString("name"));
        }
        return names;
    }
}
