/*
 * Robolectric tests that start StartActivity from the launcher intent and check three outcomes.
 * With no stored token it stays open on the start screen. With a stored token it starts
 * DirectoryActivity and finishes itself. Its register button fires a VIEW intent for the
 * registration URL. Every test builds the activity through launch(), so all of them share the same
 * launcher intent and the same full lifecycle setup.
 */
package at.drei.cloud.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.R;
import at.drei.cloud.AppTestCase;
import at.drei.cloud.AppDriver;
import at.drei.cloud.model.TokenData;
import at.drei.cloud.ui.directory.DirectoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launch and route, and the registration link, from the launcher alias.
 */
public class StartActivityTest extends AppTestCase {

    /**
     * setup() drives create, start and resume, so any routing decision made in those callbacks has
     * already run when get() returns.
     */
    private ActivityController<StartActivity> launch() {
        return Robolectric.buildActivity(StartActivity.class, AppDriver.launcherIntent()).setup();
    }

    @Test
    public void launcherShowsStartScreen() {
        StartActivity activity = launch().get();

        Button login = activity.findViewById(R.id.button);
        assertEquals(activity.getString(R.string.layout_start_login), login.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_register).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_ingredien_logo).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void storedTokenRoutesToDirectory() {
        DreiCloudApplication app = (DreiCloudApplication) RuntimeEnvironment.getApplication();
        TokenData token = new TokenData();
        token.setAccessToken("access");
        token.setRefreshToken("refresh");
        // The token has to be stored before launch, because the routing check runs during setup
        // and is not repeated later.
        app.storeTokenData(token);

        StartActivity activity = launch().get();

        // getNextStartedActivity returns the intent the activity asked to start without actually
        // launching it; it would be null if no routing had happened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerLinkOpensBrowser() {
        StartActivity activity = launch().get();

        activity.findViewById(R.id.button_register).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(activity.getString(R.string.start_register_link_url), next.getDataString());
    }
}
