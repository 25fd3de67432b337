package at.drei.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import at.drei.cloud.ui.auth.StartActivity;

import org.junit.Test;

import java.lang.reflect.Method;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.StandInServer;

/**
 * The server URL of the managed configuration becomes the app's setting when the app starts,
 * and a changed one, pushed while the user is signed in, ends the session.
 */
public class AppRestrictionsTest extends ServerTestCase {

    @Test
    public void managedServerUrlIsAppliedAndItsChangeLogsOut() throws Exception {
        DreiCloudApplication app = AppDriver.app();
        app.setServerUrl("https://prod.example");
        setManagedServerUrl(mServer.url());
        // The application has already started here, before the configuration was set; it reads
        // the configuration again as it would on its next start.
        Method init = DreiCloudApplication.class.getDeclaredMethod("initAppRestrictions");
        init.setAccessible(true);
        init.invoke(app);
        assertEquals(mServer.url(), app.getServerUrl());
        assertTrue(app.isServerUrlPreConfigured());

        login();
        String accessToken = app.getTokenData().getAccessToken();
        // The same URL again changes nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(accessToken, app.getTokenData().getAccessToken());

        StandInServer other = StandInServer.start(0, mFolder.newFolder("other"));
        try {
            app.getStates().setNodeSyncTime(1);
            setManagedServerUrl(other.url());
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(other.url(), app.getServerUrl());
            assertNull(app.getTokenData());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
            // The session ends on the server it was made with.
            AppDriver.waitFor(() -> accountStatus(accessToken) == 401);
            AppDriver.waitFor(() -> app.getStates().getNodeSyncTime() == 0);

            // A change while nobody is signed in: the setting follows and the logout runs through.
            app.getStates().setNodeSyncTime(1);
            setManagedServerUrl(mServer.url());
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mServer.url(), app.getServerUrl());
            AppDriver.waitFor(() -> app.getStates().getNodeSyncTime() == 0);
        } finally {
            other.stop();
        }
    }

    private static void setManagedServerUrl(String url) {
        Bundle restrictions = new Bundle();
        restrictions.putString("serverURL", url);
        RestrictionsManager manager = AppDriver.app().getSystemService(RestrictionsManager.class);
        shadowOf(manager).setApplicationRestrictions(restrictions);
    }

    private int accountStatus(String accessToken) throws Exception {
        Request request = new Request.Builder().url(mServer.url() + "/api/v4/user/account")
                .header("Authorization", "Bearer " + accessToken).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }
}
