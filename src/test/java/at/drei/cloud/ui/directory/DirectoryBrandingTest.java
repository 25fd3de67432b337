/*
 * Checks that resuming the main screen reapplies the build-time colours even after the server
 * publishes a different branding. The test paints the toolbar black, posts the new branding, then
 * pauses and resumes. It waits for the toolbar colour to change, then compares the toolbar, status
 * bar, action button and drawer header with the app's own colour resources.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * On resume the main screen asks the branding service and repaints itself with the branding
 * it gets. This app is the build-time branded flavour (BuildConfig.BRANDED), so the service
 * skips the download: the screen keeps the build-time colours whatever the server's branding
 * says.
 */
public class DirectoryBrandingTest extends DirectoryTestCase {

    @Test
    public void resumeRepaintsWithBuildTimeBranding() throws Exception {
        createRoom("Projects");
        ActivityController<DirectoryActivity> controller = openDirectory();
        DirectoryActivity activity = controller.get();
        waitForNames(activity, Arrays.asList("Projects"));

        admin("PUT", "/branding", "{\"productName\": \"Other Cloud\", \"colors\": {\"mainColor\": "
                + "{\"normal\": \"rgba(1, 2, 3, 1)\"}, \"secondaryColor\": {\"normal\": \"rgba(4, 5, 6, 1)\"}}}");
        // Black serves as a marker: any other colour seen later proves that the repaint on resume
        // ran.
        activity.getToolbar().setBackgroundColor(Color.BLACK);
        settle();
        // Pausing and then resuming is what triggers the branding request and the repaint.
        controller.pause().resume();
        AppDriver.waitFor(() -> toolbarColor(activity) != Color.BLACK);

        // The expected values are the app's colour resources, not the rgba colours posted to the
        // server.
        assertEquals(color(R.color.app_color_primary), toolbarColor(activity));
        assertEquals(color(R.color.app_color_primary_dark), activity.getWindow().getStatusBarColor());
        assertEquals(color(R.color.app_color_accent), ((FloatingActionButton) activity.findViewById(R.id.fab))
                .getBackgroundTintList().getDefaultColor());
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(color(R.color.app_color_primary), ((ColorDrawable) header.getBackground()).getColor());
        // The runtime logo stays hidden and no runtime branding is recorded, consistent with the
        // download being skipped.
        assertEquals(View.GONE, header.findViewById(R.id.image_nav_logo).getVisibility());
        assertFalse(AppDriver.app().getBrandingHelper().hasRunTimeBranding());
    }

    /**
     * The cast expects the repaint to set a plain ColorDrawable background; any other drawable
     * type fails the test here.
     */
    private static int toolbarColor(DirectoryActivity activity) {
        return ((ColorDrawable) activity.getToolbar().getBackground()).getColor();
    }

    /**
     * ContextCompat resolves the colour resource against the application context, matching how the
     * assertions read the painted views.
     */
    private static int color(int id) {
        return ContextCompat.getColor(AppDriver.app(), id);
    }
}
