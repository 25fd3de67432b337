package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import at.drei.cloud.AppDriver;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * A link into the server's tree opens its folder; a link to another server gets the
 * wrong-server dialog. Then the rules it rests on: a link that starts the screen is followed once
 * (not again after recreation), and a path the server does not have is reported.
 */
public class DirectoryDeepLinkTest extends DirectoryTestCase {

    @Test
    public void linkOpensItsFolderAndOtherServerIsRefused() throws Exception {
        long room = createRoom("Projects");
        long folder = createFolder(room, "Drafts 2021");
        uploadFile(folder, "plan.txt", "plan".getBytes());
        ActivityController<DirectoryActivity> controller = openDirectory();
        DirectoryActivity activity = controller.get();
        waitForNames(activity, Arrays.asList("Projects"));

        settle();
        controller.newIntent(link(mServer.url() + "/Projects/Drafts%202021"));

        waitForNames(activity, Arrays.asList("plan.txt"));
        assertEquals("Drafts 2021", activity.getToolbar().getTitle().toString());
        activity.onBackPressed();
        waitForNames(activity, Arrays.asList("Drafts 2021"));

        settle();
        controller.newIntent(link("https://cloud.example.org/Projects"));
        AppDriver.waitFor(() -> dialog(activity, "wrong_server_fragment") != null);
        waitForNames(activity, Arrays.asList("Drafts 2021"));
    }

    @Test
    public void linkStartingTheScreenOpensOnceAndMissingPathIsReported() throws Exception {
        long room = createRoom("Projects");
        long folder = createFolder(room, "Drafts");
        uploadFile(folder, "plan.txt", "plan".getBytes());
        login();

        ActivityController<DirectoryActivity> controller = open(link(mServer.url() + "/Projects/Drafts"));
        waitForNames(controller.get(), Arrays.asList("plan.txt"));
        controller.get().onBackPressed();
        waitForNames(controller.get(), Arrays.asList("Drafts"));
        // Turning the device keeps the level and does not follow the link again.
        settle();
        controller.recreate();
        waitForNames(controller.get(), Arrays.asList("Drafts"));
        assertEquals("Projects", controller.get().getToolbar().getTitle().toString());

        settle();
        controller.newIntent(link(mServer.url() + "/Projects/Missing"));
        AppDriver.waitFor(() -> dialog(controller.get(), "error_fragment") != null);
        waitForNames(controller.get(), Arrays.asList("Drafts"));
    }

    @Test
    public void linkIntoRoomRecreatedUnderSameNameOpensItsFolder() throws Exception {
        long oldRoom = createRoom("Projects");
        ActivityController<DirectoryActivity> controller = openDirectory();
        DirectoryActivity activity = controller.get();
        waitForNames(activity, Arrays.asList("Projects"));
        AppDriver.waitFor(() -> AppDriver.inBackground(
                () -> AppDriver.app().getDatabase().nodeDataDao().getNode(oldRoom)) != null);

        // The room is deleted on the server and created again under the same name.
        admin("DELETE", "/api/v4/nodes", "{\"nodeIds\": [" + oldRoom + "]}");
        long room = createRoom("Projects");
        long folder = createFolder(room, "Drafts");
        uploadFile(folder, "plan.txt", "plan".getBytes());

        settle();
        controller.newIntent(link(mServer.url() + "/Projects/Drafts"));

        waitForNames(activity, Arrays.asList("plan.txt"));
        assertEquals("Drafts", activity.getToolbar().getTitle().toString());
        assertEquals(folder, shownFragment(activity).getArguments().getLong(DirectoryFragment.BUNDLE_KEY_NODE_ID));
        assertNull(dialog(activity, "error_fragment"));
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
