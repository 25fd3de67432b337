/*
 * Builds a full session before logging out. A room is created on the server, the main screen
 * stores the user and that room, and encryption data is stored locally. The test then logs out
 * through the drawer and its confirmation dialog and checks both sides. Locally, the app's token,
 * user and encryption data become null and the database rows are removed. On the server, the old
 * access token gets 401 and a refresh with the old refresh token gets 400. The private helpers
 * send plain OkHttp requests to mServer and return only status codes.
 */
package at.drei.cloud.ui.auth;

import static at.drei.cloud.AppDriver.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.model.EncryptionData;
import at.drei.cloud.model.TokenData;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Logging out from the main screen's drawer wipes the local session and revokes it on the
 * server.
 */
public class LogoutTest extends ServerTestCase {

    @Test
    public void drawerLogoutWipesDataRevokesTokenAndOpensStart() throws Exception {
        // Creating one room first gives the node table a row to wipe, and getChildNodes(0) is
        // expected to hold exactly that one room.
        post("/admin/api/v4/nodes/rooms", "{\"name\": \"Team\"}");
        DirectoryActivity activity = openDirectory().get();
        DreiCloudApplication app = AppDriver.app();
        DreiCloudDatabase db = app.getDatabase();
        // The main screen has stored the user and the room it lists.
        AppDriver.waitFor(() -> inBackground(() -> db.userDataDao().read() != null
                && db.nodeDataDao().getChildNodes(0).size() == 1));
        // An unlocked key pair, as the encryption screens would leave it.
        EncryptionData encryption = new EncryptionData();
        encryption.setId(EncryptionData.ID);
        encryption.setVersion("A");
        encryption.setPassword("Secret123");
        // Stored through the application so that logout has encryption data to clear, both in
        // memory and in the database.
        app.storeEncryptionData(encryption);
        AppDriver.waitFor(() -> inBackground(() -> db.encryptionDataDao().read() != null));
        // The token is captured before logout so the server checks afterwards can reuse it. The
        // 200 proves it was valid beforehand.
        TokenData token = app.getTokenData();
        assertEquals(200, get("/api/v4/user/account", token.getAccessToken()));

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The logout entry is triggered through the drawer menu, which shows logout_fragment for
        // confirmation.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("logout_fragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("logout_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed logout starts the next screen later, so the test waits until an intent can
        // be peeked.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(app.getTokenData());
        assertNull(app.getUserData());
        assertNull(app.getEncryptionData());
        // The server forgets the session: neither token is good any more.
        AppDriver.waitFor(() -> get("/api/v4/user/account", token.getAccessToken()) == 401
                && refresh(token.getRefreshToken()) == 400);
        // The database is checked on a background thread, because the rows may be removed after
        // the in-memory data is already null.
        AppDriver.waitFor(() -> inBackground(() -> db.nodeDataDao().getChildNodes(0).isEmpty()
                && db.userDataDao().read() == null && db.tokenDataDao().read() == null
                && db.encryptionDataDao().read() == null));
    }

    private int get(String path, String accessToken) throws Exception {
        return call(new Request.Builder().url(mServer.url() + path)
                .header("Authorization", "Bearer " + accessToken).build());
    }

    private int refresh(String refreshToken) throws Exception {
        return call(new Request.Builder().url(mServer.url() + "/oauth/token").post(new FormBody.Builder()
                .add("grant_type", "refresh_token").add("refresh_token", refreshToken).build()).build());
    }

    private void post(String path, String json) throws Exception {
        call(new Request.Builder().url(mServer.url() + path)
                .post(RequestBody.create(MediaType.get("application/json"), json)).build());
    }

    /**
     * try-with-resources closes the response and returns only the status code, so post ignores
     * whether its request succeeded.
     */
    private static int call(Request request) throws Exception {
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }
}
