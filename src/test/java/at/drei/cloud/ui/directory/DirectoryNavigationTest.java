/*
 * Walks the main screen through its levels and checks, at each one, the toolbar title, whether the
 * drawer may open and whether the FAB shows. It also checks that a fetch failing while the server
 * is down shows a snackbar whose action fetches again once the server is back. Finally, it checks
 * the messages for a folder that is empty and for one deleted on the server. Server data is set up
 * through the admin API before the screen opens, except where a test changes it on purpose partway
 * through.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import standin.server.StandInServer;

/**
 * The rules the main screen's jobs rest on: the navigation stack (titles, toolbar button, FAB),
 * the retry path of a failed fetch, and folders that are empty or gone on the server.
 */
public class DirectoryNavigationTest extends DirectoryTestCase {

    @Test
    public void navigationStackDrivesTitleToolbarAndFab() throws Exception {
        long room = createRoom("Projects");
        createFolder(room, "Drafts");
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Projects"));
        // At the root the drawer is unlocked and the FAB shows.
        assertLevel(activity, activity.getString(R.string.activity_title_node_root), true, true);

        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("Drafts"));
        // Inside a room the drawer is locked closed, while the FAB still shows.
        assertLevel(activity, "Projects", false, true);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        AppDriver.waitFor(() -> activity.getToolbar().findViewById(R.id.view_search) != null);
        // While searching, the title is empty and the FAB is hidden.
        assertLevel(activity, "", false, false);
        // Home closes the search.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitForNames(activity, Arrays.asList("Drafts"));
        assertLevel(activity, "Projects", false, true);

        clickName(activity, "Drafts");
        // An empty expected list waits for the contents of Drafts, which has no children.
        waitForNames(activity, Arrays.<String>asList());
        assertLevel(activity, "Drafts", false, true);
        // Each back press pops one level: from Drafts to Projects, then to the root.
        activity.onBackPressed();
        waitForNames(activity, Arrays.asList("Drafts"));
        assertLevel(activity, "Projects", false, true);
        activity.onBackPressed();
        waitForNames(activity, Arrays.asList("Projects"));
        assertLevel(activity, activity.getString(R.string.activity_title_node_root), true, true);

        drawer(activity, R.id.nav_favorites);
        AppDriver.waitFor(() -> shownFragment(activity) instanceof FavoritesFragment);
        // Favorites is top level like the root, so the drawer may open, but it has no FAB.
        assertLevel(activity, activity.getString(R.string.activity_title_favorites), true, false);
        activity.onBackPressed();
        // Back from favorites closes the activity instead of returning to the root.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFetchOffersRetry() throws Exception {
        long room = createRoom("Projects");
        uploadFile(room, "a.txt", "a".getBytes());
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Projects"));
        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("a.txt"));

        // The port is the text after the URL's last colon; for example, a URL ending in ":54321"
        // gives 54321. Restarting on it keeps the address the app already uses.
        int port = Integer.parseInt(mServer.url().substring(mServer.url().lastIndexOf(':') + 1));
        mServer.stop();
        pullToRefresh(activity);
        AppDriver.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        assertEquals(activity.getString(R.string.message_e_node_sync_failed), ((TextView) activity
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // Reusing the same data folder brings back the room and a.txt.
        mServer = StandInServer.start(port, new File(mFolder.getRoot(), "server"));
        // Uploaded before the retry, so seeing b.txt proves that the snackbar action fetched
        // again.
        uploadFile(room, "b.txt", "b".getBytes());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitForNames(activity, Arrays.asList("a.txt", "b.txt"));
    }

    @Test
    public void emptyAndDeletedFoldersSayWhy() throws Exception {
        long room = createRoom("Projects");
        long folder = createFolder(room, "Empty");
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Projects"));
        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("Empty"));
        clickName(activity, "Empty");
        // Waiting for the title first makes sure the screen has moved into the folder before its
        // info text is read.
        AppDriver.waitFor(() -> "Empty".equals(String.valueOf(activity.getToolbar().getTitle())));
        AppDriver.waitFor(() -> info(activity).equals(activity.getString(R.string.container_empty)));

        // Deleted as the other user while the screen shows the folder; the refresh then finds it
        // gone.
        admin("DELETE", "/api/v4/nodes", "{\"nodeIds\": [" + folder + "]}");
        pullToRefresh(activity);
        AppDriver.waitFor(() -> info(activity).equals(activity.getString(R.string.container_gone)));
        assertEquals(activity.getString(R.string.activity_title_node_gone), activity.getToolbar().getTitle().toString());
    }

    private static String info(DirectoryActivity activity) {
        View content = shownFragment(activity).getView();
        // Returns an empty string while the info box is hidden, so the waits only match a message
        // that is actually shown.
        return content.findViewById(R.id.container_info).getVisibility() != View.VISIBLE ? ""
                : ((TextView) content.findViewById(R.id.view_info)).getText().toString();
    }

    /**
     * The title, whether the drawer can be opened (top level) and whether the FAB shows.
     */
    private static void assertLevel(DirectoryActivity activity, String title, boolean topLevel, boolean fab) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(title, String.valueOf(activity.getToolbar().getTitle()));
        // Top level means LOCK_MODE_UNLOCKED; any deeper level must be LOCK_MODE_LOCKED_CLOSED.
        assertEquals(topLevel ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(fab ? View.VISIBLE : View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }
}
