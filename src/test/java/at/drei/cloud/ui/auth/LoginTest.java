package at.drei.cloud.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import at.drei.cloud.AppDriver;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.ui.directory.DirectoryActivity;

import org.junit.Test;

/**
 * Signing in against the stand-in server stores its tokens and the user's account, then opens
 * the main screen.
 */
public class LoginTest extends ServerTestCase {

    @Test
    public void loginStoresTokensAndOpensDirectory() throws Exception {
        Intent next = login();

        assertEquals(DirectoryActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(AppDriver.app().getTokenData().getAccessToken());
        assertNotNull(AppDriver.app().getTokenData().getRefreshToken());
        assertEquals("demo", AppDriver.app().getUserData().getUsername());
    }
}
