package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import org.junit.Test;

import java.util.Arrays;

/**
 * The search of the main screen finds a node that the sync brought in, below the level it
 * was started from.
 */
public class DirectorySearchTest extends DirectoryTestCase {

    @Test
    public void searchFindsSyncedNode() throws Exception {
        long room = createRoom("Projects");
        long folder = createFolder(room, "Drafts");
        uploadFile(folder, "report-2020.txt", "old".getBytes());
        long other = createRoom("Private");
        uploadFile(other, "report-private.txt", "private".getBytes());
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Private", "Projects"));
        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("Drafts"));

        // Added on the server after the first sync; the search's sync brings it in.
        uploadFile(folder, "report-2021.txt", "new".getBytes());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        AppDriver.waitFor(() -> activity.getToolbar().findViewById(R.id.view_search) != null);
        ((EditText) activity.getToolbar().findViewById(R.id.view_search)).setText("report");

        waitForNames(activity, Arrays.asList("report-2020.txt", "report-2021.txt"));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }
}
