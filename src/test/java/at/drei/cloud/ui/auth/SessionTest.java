/*
 * Tests what the app does when a signed-in user's main screen starts. It stores the server config,
 * the two password policies, the user's account and avatar, and an NPS date that it also writes
 * back to the server. It replaces an expired access token while keeping the same refresh token. A
 * revoked refresh token leads to the auth error dialog and logout, and an unmet precondition shows
 * its own message. Each test prepares the server through admin endpoints with send, starts
 * DirectoryActivity, then waits on the app's memory and database. send and profileAttribute call
 * mServer directly to compare the server's view with the app's.
 */
package at.drei.cloud.ui.auth;

import static at.drei.cloud.AppDriver.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.PasswordPoliciesData.CharacterType;
import at.drei.cloud.model.TokenData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.directory.DirectoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Resuming a screen of a signed-in user checks the session and refreshes the server config
 * and the account from the server; an expired access token is refreshed, a refused refresh token
 * ends the session.
 */
public class SessionTest extends ServerTestCase {

    /**
     * Key that profileAttribute looks up among the user's profile attributes on the server.
     */
    private static final String NPS_ATTRIBUTE = "pelladex_nps_nextdisplay";

    @Test
    public void resumeStoresServerConfigAndUserData() throws Exception {
        // The assertions below expect the encryption policy under id 1 and the shares policy under
        // id 2, with different values in each so that a swap would fail.
        send("PUT", "/admin/config", null, "{\"version\": \"4.31.2\","
                + " \"encryptionPasswordPolicies\": {\"minLength\": 12, \"characterTypes\": [\"UPPERCASE\", \"SPECIAL\"],"
                + " \"rejectUserInfo\": true, \"rejectKeyboardPatterns\": false, \"rejectDictionaryWords\": false},"
                + " \"sharesPasswordPolicies\": {\"minLength\": 6, \"characterTypes\": [\"NUMERIC\"],"
                + " \"rejectUserInfo\": false, \"rejectKeyboardPatterns\": true, \"rejectDictionaryWords\": true}}");
        // Taken before the screen opens, so it gives a lower bound for the NPS date set during the
        // start.
        long before = System.currentTimeMillis();

        openDirectory();

        DreiCloudApplication app = AppDriver.app();
        DreiCloudDatabase db = app.getDatabase();
        // The wait ends once user data, server data and the shares policy row all exist.
        AppDriver.waitFor(() -> inBackground(() -> db.userDataDao().read() != null
                && db.serverDataDao().read() != null && db.passwordPoliciesDataDao().read(2) != null));
        assertEquals("4.31.2", inBackground(() -> db.serverDataDao().read()).getVersion());
        PasswordPoliciesData encryption = inBackground(() -> db.passwordPoliciesDataDao().read(1));
        assertEquals(12, encryption.getMinLength());
        assertEquals(Arrays.asList(CharacterType.UPPERCASE, CharacterType.SPECIAL), encryption.getCharacterTypes());
        assertTrue(encryption.getRejectUserInfo());
        PasswordPoliciesData shares = inBackground(() -> db.passwordPoliciesDataDao().read(2));
        assertEquals(6, shares.getMinLength());
        assertEquals(Arrays.asList(CharacterType.NUMERIC), shares.getCharacterTypes());
        assertTrue(shares.getRejectKeyboardPatterns() && shares.getRejectDictionaryWords());
        assertFalse(shares.getRejectUserInfo());

        String token = app.getTokenData().getAccessToken();
        // The account is fetched from the server so the stored avatar uuid can be compared with
        // the server's. The avatar file under files/avatars/<uuid> must also be non-empty.
        JSONObject account = new JSONObject(send("GET", "/api/v4/user/account", token, null));
        UserData user = inBackground(() -> db.userDataDao().read());
        assertEquals(1, user.getId());
        assertEquals("Demo", user.getFirstName());
        assertEquals("demo@example.com", user.getEMail());
        assertEquals(account.getString("avatarUuid"), user.getAvatarUuid());
        assertTrue(new File(app.getFilesDir(), "avatars/" + account.getString("avatarUuid")).length() > 0);
        // A user without the NPS date gets one two weeks ahead, on the server (in seconds) and here.
        long fourteenDays = 14L * 24 * 60 * 60 * 1000;
        // The stored value is in milliseconds. For example, before = 1,000,000 gives a lower bound
        // of 1,000,000 + 1,209,600,000 ms.
        assertTrue(user.getNpmNextDisplayAt() >= before + fourteenDays);
        // The server's copy is in seconds, so the local milliseconds divided by 1000 (integer
        // division, remainder dropped) must equal it.
        assertEquals(user.getNpmNextDisplayAt() / 1000, Long.parseLong(profileAttribute(token, NPS_ATTRIBUTE)));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndStored() throws Exception {
        Intent directory = login();
        TokenData old = AppDriver.app().getTokenData();
        // The admin call expires the issued tokens on the server, so the screen's next
        // authenticated call meets an expired access token.
        send("POST", "/admin/tokens/expire", null, "{}");

        Robolectric.buildActivity(DirectoryActivity.class, directory).setup();

        // The test waits for the in-memory access token to change, then checks that the refresh
        // token is reused and that the database row catches up.
        AppDriver.waitFor(() -> !old.getAccessToken().equals(AppDriver.app().getTokenData().getAccessToken()));
        TokenData fresh = AppDriver.app().getTokenData();
        assertEquals(old.getRefreshToken(), fresh.getRefreshToken());
        DreiCloudDatabase db = AppDriver.app().getDatabase();
        AppDriver.waitFor(() -> inBackground(() -> fresh.getAccessToken().equals(db.tokenDataDao().read().getAccessToken())));
        // A non-null body shows that the server accepts the new access token.
        assertNotNull(send("GET", "/api/v4/user/account", fresh.getAccessToken(), null));
    }

    @Test
    public void refusedRefreshTokenShowsAuthErrorWhoseOkLogsOut() throws Exception {
        Intent intent = login();
        TokenData token = AppDriver.app().getTokenData();
        // The server ends the session: the refresh token and the access tokens made from it.
        OkHttpClient client = new OkHttpClient();
        // Revoking the refresh token at the OAuth endpoint means the session check at screen start
        // ends in auth_error_fragment.
        try (Response response = client.newCall(new Request.Builder().url(mServer.url() + "/oauth/revoke")
                .post(new FormBody.Builder().add("token", token.getRefreshToken()).build()).build()).execute()) {
            assertEquals(200, response.code());
        }

        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, intent).setup().get();

        AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("auth_error_fragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("auth_error_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK logs out, and the next screen starts later, so the test waits for it before
        // asserting StartActivity.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(AppDriver.app().getTokenData());
        DreiCloudDatabase db = AppDriver.app().getDatabase();
        AppDriver.waitFor(() -> inBackground(() -> db.tokenDataDao().read() == null));
    }

    @Test
    public void pendingPreconditionShowsAuthError() throws Exception {
        Intent intent = login();
        // Marking user 1 as having to accept the EULA makes the session check fail with that
        // precondition, whose text the dialog must show.
        send("PUT", "/admin/users/1", null, "{\"needsToAcceptEULA\": true}");

        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, intent).setup().get();

        AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("auth_error_fragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("auth_error_fragment");
        assertEquals(activity.getString(DreiCloudResponseCode.PRECONDITION_MUST_ACCEPT_EULA.getTextResId()),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private String profileAttribute(String accessToken, String key) throws Exception {
        JSONArray items = new JSONObject(send("GET", "/api/v4/user/profileAttributes", accessToken, null))
                .getJSONArray("items");
        // Scans the items array for the first entry with the key and returns its value, or null
        // when no entry matches.
        for (int i = 0; i < items.length(); i++) {
            if (key.equals(items.getJSONObject(i).getString("key"))) {
                return items.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    /**
     * Calls the server and returns the body of a successful answer, or null.
     */
    private String send(String method, String path, String accessToken, String json) throws Exception {
        // A body is attached only when json is given, so GET calls pass null, which OkHttp
        // requires for GET. Every PUT and POST here passes JSON, even the "{}" for expiring
        // tokens.
        Request.Builder builder = new Request.Builder().url(mServer.url() + path).method(method,
                json != null ? RequestBody.create(MediaType.get("application/json"), json) : null);
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        try (Response response = new OkHttpClient().newCall(builder.build()).execute()) {
            // A failing status gives null instead of an exception, so callers either assert on
            // null or expect a body.
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
