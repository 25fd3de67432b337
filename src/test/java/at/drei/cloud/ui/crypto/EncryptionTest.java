/*
 * Robolectric tests of the encryption password screen against a test server, each starting from a
 * room the server marks encrypted. The first drives setup from the directory's hint through key
 * pair creation, then uploads a file into the room and checks that the server holds no plaintext
 * while the app downloads it readable. The second creates the key pair with a separate SDK client,
 * acting as another device, then checks that a wrong password is rejected and the right one
 * unlocks the client the app already holds. The third sets a server password policy and checks the
 * rule rows and the error dialogs.
 */
package at.drei.cloud.ui.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.data.dao.EncryptionDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.provider.FilesProviderContract;
import at.drei.cloud.service.DreiCloudResponseCode;

import com.google.android.material.textfield.TextInputLayout;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.pelladex.sdk.PelladexAuth;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.UserKeyPairAlgorithm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Setting the encryption password (the app creates the user's key pair) and entering
 * it again (the app unlocks the key pair).
 */
public class EncryptionTest extends ServerTestCase {

    /**
     * The set-up test types this password into the app; the unlock test first sets it on the other
     * client and then types it into the app.
     */
    private static final String PASSWORD = "Secret1234";

    @Test
    public void setPasswordCreatesKeyPairFromEncryptionHint() throws Exception {
        // The room is created and encrypted before the directory opens, so the first sync already
        // sees it as encrypted.
        long roomId = encryptedRoom("Vault");
        DirectoryActivity directory = openDirectory().get();

        View hint = directory.findViewById(R.id.container_encryption_info);
        // The wait covers both the visible hint and the loaded password policies, so the setup
        // screen built below starts with the policies in place.
        AppDriver.waitFor(() -> hint.getVisibility() == View.VISIBLE && AppDriver.app().getPasswordPoliciesData(1L) != null);
        directory.findViewById(R.id.button_encryption_info).performClick();
        // The click only records the intent; the setup activity is then built by hand from that
        // intent.
        Intent intent = shadowOf(directory).getNextStartedActivity();
        assertEquals(EncryptSetupActivity.class.getName(), intent.getComponent().getClassName());

        EncryptSetupActivity setup = Robolectric.buildActivity(EncryptSetupActivity.class, intent).setup().get();
        ((EditText) setup.findViewById(R.id.view_password_1)).setText(PASSWORD);
        ((EditText) setup.findViewById(R.id.view_password_2)).setText(PASSWORD);
        // Tapping done with matching passwords starts key pair creation in the background, so the
        // test polls until the key pair info dialog appears.
        shadowOf(setup).clickMenuItem(R.id.action_done);
        AppDriver.waitFor(() -> setup.getSupportFragmentManager().findFragmentByTag("key_pair_info_fragment") != null);

        // The server side now has exactly one key pair for the account, of version A.
        assertEquals(Collections.singletonList(UserKeyPairAlgorithm.Version.getByValue("A")),
                AppDriver.app().getPelladexClient().account().getUserKeyPairAlgorithmVersions());
        // The password must also be persisted locally, and the user data must report encryption as
        // enabled.
        assertEquals(PASSWORD, storedEncryptionPassword());
        assertTrue(AppDriver.app().getUserData().hasEncryptionEnabled());

        // OK on the info dialog closes the setup.
        DialogFragment info = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("key_pair_info_fragment");
        ((AlertDialog) info.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(setup::isFinishing);

        // A file picked for the room is uploaded encrypted and comes back readable.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Navigating into the room first makes it the target for the upload that the picker result
        // starts.
        directory.onDirectoryClicked(roomId);
        directory.onUploadFile();
        // A one-element array lets the lambda keep the matching request for use after the wait.
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        // Each call consumes one started-for-result intent, so the wait keeps taking them and
        // discarding the rest until a GET_CONTENT one shows up.
        AppDriver.waitFor(() -> (pick[0] = shadowOf(directory).getNextStartedActivityForResult()) != null
                && Intent.ACTION_GET_CONTENT.equals(pick[0].intent.getAction()));
        byte[] plain = "Only for the key holder".getBytes(StandardCharsets.UTF_8);
        // The bytes are written to uploads/note.txt because the picker result below points at the
        // provider's uploads URI with that same name.
        File picked = new File(AppDriver.app().getFilesDir(), "uploads/note.txt");
        Files.write(picked.toPath(), plain);
        // Delivering the picker result the way the system would is what starts the upload into the
        // current room.
        shadowOf(directory).receiveResult(pick[0].intent, Activity.RESULT_OK,
                new Intent().setData(FilesProviderContract.Uploads.buildUri("note.txt")));

        NodeDataDao nodes = AppDriver.app().getDatabase().nodeDataDao();
        // DAO queries go through inBackground so they run off the main thread; the wait ends once
        // the room holds exactly one child.
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> nodes.getChildNodes(roomId)).size() == 1);
        NodeData file = AppDriver.inBackground(() -> nodes.getChildNodes(roomId)).get(0);
        assertTrue(file.isEncrypted());
        // Each stored blob is decoded as ISO-8859-1, which maps every byte to a character, so no
        // decoding error can hide a plaintext match.
        File[] blobs = new File(mFolder.getRoot(), "server/blobs").listFiles();
        assertEquals(1, blobs.length);
        for (File blob : blobs) {
            assertFalse(new String(Files.readAllBytes(blob.toPath()), StandardCharsets.ISO_8859_1)
                    .contains("Only for the key holder"));
        }

        // Opening the file starts a download into downloads/<id>; comparing that file with the
        // original bytes proves the encrypted upload round-trips.
        directory.onFileClicked(file.getId());
        File downloaded = new File(AppDriver.app().getFilesDir(), "downloads/" + file.getId());
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> nodes.getNode(file.getId())).getDownloadStatus() == 5);
        assertArrayEquals(plain, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void enterPasswordUnlocksKeyPairSetUpElsewhere() throws Exception {
        long roomId = encryptedRoom("Vault");
        // The user set the password up on another device, which also stored a file in the room.
        PelladexClient other = userClient();
        other.setEncryptionPassword(PASSWORD);
        // Creating the key pair on the other client means the app meets an existing key pair and
        // shows the single-field enter-password form instead of the two-field setup.
        other.account().setUserKeyPair(UserKeyPairAlgorithm.Version.A);
        byte[] plain = "Written elsewhere".getBytes(StandardCharsets.UTF_8);
        // The other client encrypts this file, so the app can read it only after unlocking that
        // same key pair.
        long fileId = other.nodes().uploadFile("1", new FileUploadRequest.Builder(roomId, "note.txt").build(),
                new ByteArrayInputStream(plain), plain.length, null).getId();

        DirectoryActivity directory = openDirectory().get();
        View hint = directory.findViewById(R.id.container_encryption_info);
        AppDriver.waitFor(() -> hint.getVisibility() == View.VISIBLE);
        directory.findViewById(R.id.button_encryption_info).performClick();
        // The user turns the phone before typing.
        EncryptSetupActivity setup = Robolectric.buildActivity(EncryptSetupActivity.class,
                shadowOf(directory).getNextStartedActivity()).setup().recreate().get();
        // Views are looked up after recreate so that they belong to the new activity instance and
        // not to the destroyed one.
        EditText password = setup.findViewById(R.id.view_password);
        TextInputLayout container = setup.findViewById(R.id.container_password);

        password.setText("Wrong1234");
        shadowOf(setup).clickMenuItem(R.id.action_done);
        // The wrong password is checked asynchronously; the error lands on the input layout while
        // the screen stays open.
        AppDriver.waitFor(() -> container.getError() != null);
        assertEquals(setup.getString(DreiCloudResponseCode.CRYPTO_PASSWORD_INVALID.getTextResId()),
                container.getError().toString());
        assertFalse(setup.isFinishing());
        // A rejected password leaves no encryption data stored.
        assertNull(AppDriver.app().getEncryptionData());

        password.setText(PASSWORD);
        shadowOf(setup).clickMenuItem(R.id.action_done);
        AppDriver.waitFor(setup::isFinishing);
        assertEquals(PASSWORD, storedEncryptionPassword());
        // The client the app already holds got the password: it reads the file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs the download off the main thread; the lambda returns null only because inBackground
        // expects a value back.
        AppDriver.inBackground(() -> {
            // This is the client object the app held before unlocking, so reading the file shows
            // the password was handed to that existing client.
            AppDriver.app().getPelladexClient().nodes().downloadFile("check", fileId, out, null);
            return null;
        });
        assertArrayEquals(plain, out.toByteArray());
    }

    @Test
    public void passwordRulesOfTheServerPolicyAreShownAndEnforced() throws Exception {
        // The policy requires at least 10 characters of all four character types and rejects user
        // info and keyboard patterns, but not dictionary words.
        adminRequest("PUT", "/admin/config", "{\"encryptionPasswordPolicies\": {\"minLength\": 10, "
                + "\"characterTypes\": [\"UPPERCASE\", \"LOWERCASE\", \"NUMERIC\", \"SPECIAL\"], "
                + "\"rejectUserInfo\": true, \"rejectKeyboardPatterns\": true, \"rejectDictionaryWords\": false}}");
        // The directory is opened only so that the policies and user data get loaded; the setup
        // screen is then built directly.
        openDirectory();
        // Both must be loaded before the setup screen is built, because its rows and checks are
        // asserted right after.
        AppDriver.waitFor(() -> AppDriver.app().getPasswordPoliciesData(1L) != null && AppDriver.app().getUserData() != null);
        EncryptSetupActivity setup = Robolectric.buildActivity(EncryptSetupActivity.class,
                new Intent(AppDriver.app(), EncryptSetupActivity.class)).setup().get();

        // The rows follow the policy and turn green or red while typing.
        assertEquals(View.GONE, setup.findViewById(R.id.container_requirement_letter).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.container_requirement_special_character).getVisibility());
        ((EditText) setup.findViewById(R.id.view_password_1)).setText("abc");
        // "abc" satisfies only the lower-case row; the upper-case row and the length row (3 of 10)
        // stay in the not-satisfied colour.
        int satisfied = setup.getResources().getColor(R.color.password_rule_satisfied);
        int notSatisfied = setup.getResources().getColor(R.color.password_rule_not_satisfied);
        assertEquals(satisfied, textColor(setup, R.id.text_requirement_lower_case_letter));
        assertEquals(notSatisfied, textColor(setup, R.id.text_requirement_upper_case_letter));
        assertEquals(notSatisfied, textColor(setup, R.id.text_requirement_length));

        // Submitting names the first rule broken.
        assertEquals(R.string.password_error_message_too_weak, submit(setup, "abc", "abc"));
        // These three passwords are each at least 12 characters and contain upper case, lower
        // case, digits and a special character, so the message names a later rule; the last pair
        // also passes those rules and fails only because the two fields differ.
        assertEquals(R.string.password_error_message_contains_user_info, submit(setup, "Demo#Pass2024x", "Demo#Pass2024x"));
        assertEquals(R.string.password_error_message_contains_keyboard_pattern, submit(setup, "Qwer#Moon81x", "Qwer#Moon81x"));
        assertEquals(R.string.password_error_message_compare_passwords, submit(setup, "Zebra#Moon81x", "Zebra#Moon81y"));
        // None of the rejected submissions stored any encryption data.
        assertNull(AppDriver.app().getEncryptionData());
    }

    /** Types both passwords, taps done and returns the message of the error dialog (closing it). */
    private static int submit(EncryptSetupActivity setup, String password1, String password2) {
        ((EditText) setup.findViewById(R.id.view_password_1)).setText(password1);
        ((EditText) setup.findViewById(R.id.view_password_2)).setText(password2);
        shadowOf(setup).clickMenuItem(R.id.action_done);
        // Idling the main looper lets the validation post its error dialog before the fragment
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("error_fragment");
        String message = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dismissal complete, so the next submit finds its own error dialog
        // and not this one.
        shadowOf(Looper.getMainLooper()).idle();
        // Maps the shown text back to one of the four expected string ids, so callers compare ids
        // rather than resolved text; any other message fails the test.
        for (int id : new int[] { R.string.password_error_message_too_weak,
                R.string.password_error_message_contains_user_info,
                R.string.password_error_message_contains_keyboard_pattern,
                R.string.password_error_message_compare_passwords }) {
            if (setup.getString(id).equals(message)) {
                return id;
            }
        }
        throw new AssertionError("Unexpected error: " + message);
    }

    private static int textColor(EncryptSetupActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getCurrentTextColor();
    }

    /** The password of the app's encryption_data row, once it is written. */
    private static String storedEncryptionPassword() throws Exception {
        EncryptionDataDao dao = AppDriver.app().getDatabase().encryptionDataDao();
        // The row is written asynchronously, so the read is polled until it is non-null, with each
        // read running off the main thread.
        AppDriver.waitFor(() -> AppDriver.inBackground(dao::read) != null);
        return AppDriver.inBackground(dao::read).getPassword();
    }

    /** Signs in as the server's user without the app, as another device would. */
    private PelladexClient userClient() throws Exception {
        // Runs the authorization step under a separate client id, takes the code from the redirect
        // location, and exchanges it for an access token with a plain HTTP call.
        String location = authorize(mServer.url()
                + "/oauth/authorize?response_type=code&client_id=other&redirect_uri=http://localhost/cb&state=s");
        Request request = new Request.Builder().url(mServer.url() + "/oauth/token")
                .post(new FormBody.Builder().add("grant_type", "authorization_code")
                        .add("code", HttpUrl.parse(location).queryParameter("code")).build()).build();
        String token;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            token = new JSONObject(response.body().string()).getString("access_token");
        }
        // The client carries only the access token, so it acts as the same user without touching
        // any of the app's state.
        return new PelladexClient.Builder(new URL(mServer.url())).auth(new PelladexAuth(null, null, token, null)).build();
    }

    /** Creates a room as the server's other user and encrypts it, as an administrator would. */
    private long encryptedRoom(String name) throws Exception {
        // The SDK is pointed at the /admin base path, so the room is created through the admin
        // side and not by the app's user.
        PelladexClient admin = new PelladexClient.Builder(new URL(mServer.url() + "/admin"))
                .auth(new PelladexAuth(null, null, "any", null)).build();
        long id = admin.nodes().createRoom(new CreateRoomRequest.Builder(name).build()).getId();
        // Encryption is switched on after creation through the raw admin endpoint.
        adminRequest("PUT", "/admin/rooms/" + id + "/encryption", "{\"encrypted\": true}");
        return id;
    }
}
