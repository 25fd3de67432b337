package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browsing a room and a folder shows the server's children, all pages of them, and an
 * incremental sync or a pull to refresh brings in what the other user changed on the server.
 */
public class DirectoryBrowseTest extends DirectoryTestCase {

    @Test
    public void browsingShowsServersChildren() throws Exception {
        createRoom("Alpha");
        long room = createRoom("Projects");
        long drafts = createFolder(room, "Drafts");
        uploadFile(room, "notes.txt", "hello".getBytes());

        ActivityController<DirectoryActivity> controller = openDirectory();
        DirectoryActivity activity = controller.get();
        waitForNames(activity, Arrays.asList("Alpha", "Projects"));

        // More than one page, added after the first sync: only the folder's fetch brings them.
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 251; i++) {
            many.add(String.format("f%03d.txt", i));
            uploadFile(drafts, many.get(i), new byte[] {1});
        }

        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("Drafts", "notes.txt"));
        assertEquals("Projects", activity.getToolbar().getTitle().toString());

        clickName(activity, "Drafts");
        waitForNames(activity, many);
        assertEquals("Drafts", activity.getToolbar().getTitle().toString());

        // A pull scrolls the list while its top is out of sight; once the top shows, a pull
        // brings in the file that the other user added, and the spinner ends.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        shownList(activity).setSelection(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isEnabled());
        shownList(activity).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(swipe.isEnabled());
        many.add("g.txt");
        uploadFile(drafts, "g.txt", new byte[] {1});
        pullToRefresh(activity);
        assertTrue(swipe.isRefreshing());
        waitForNames(activity, many);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());

        // The other user renames the room; the user comes back to the app after the sync
        // interval, and the incremental sync renames the room above the shown folder (the
        // folder's own fetch does not touch it).
        admin("PUT", "/api/v4/nodes/rooms/" + room, "{\"name\": \"Reports\"}");
        settle();
        controller.pause().stop();
        AppDriver.app().getStates().setNodeSyncTime(System.currentTimeMillis() - 300001);
        controller.restart().start().resume();
        activity.onBackPressed();
        AppDriver.waitFor(() -> "Reports".equals(String.valueOf(activity.getToolbar().getTitle())));
        waitForNames(activity, Arrays.asList("Drafts", "notes.txt"));
    }
}
