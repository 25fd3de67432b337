/*
 * Drives one folder through the options menu: sort by size, filter to audio, switch to the grid,
 * then reset, checking after each step the exact names in order. The folder Zeta stays first under
 * every sort and filter, ahead of the files.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import at.drei.cloud.R;

import org.junit.Test;

import java.util.Arrays;

/**
 * Sort, filter and the list/grid switch of the main screen change what the list shows.
 */
public class DirectoryListOptionsTest extends DirectoryTestCase {

    @Test
    public void sortFilterAndLayoutChangeTheList() throws Exception {
        long room = createRoom("Projects");
        createFolder(room, "Zeta");
        uploadFile(room, "b.mp3", new byte[300]);
        uploadFile(room, "a.pdf", new byte[100]);
        uploadFile(room, "c.jpg", new byte[200]);
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Projects"));
        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("Zeta", "a.pdf", "b.mp3", "c.jpg"));

        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        // Files by size, largest first: b.mp3 (300 bytes), c.jpg (200), a.pdf (100).
        waitForNames(activity, Arrays.asList("Zeta", "b.mp3", "c.jpg", "a.pdf"));

        shadowOf(activity).clickMenuItem(R.id.action_filter_audio);
        // The audio filter drops a.pdf and c.jpg but keeps the folder.
        waitForNames(activity, Arrays.asList("Zeta", "b.mp3"));

        shadowOf(activity).clickMenuItem(R.id.action_change_layout);
        View content = shownFragment(activity).getView();
        assertEquals(View.GONE, content.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.grid).getVisibility());
        // shownList now reads the visible grid, so the same two names show that the filter
        // survives the layout switch.
        waitForNames(activity, Arrays.asList("Zeta", "b.mp3"));

        shadowOf(activity).clickMenuItem(R.id.action_filter_none);
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        // No filter and the name sort restore the first order.
        waitForNames(activity, Arrays.asList("Zeta", "a.pdf", "b.mp3", "c.jpg"));
    }
}
