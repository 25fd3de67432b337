/*
 * Checks that the favorites view lists what the server marks as favorite, and that the More sheet
 * toggles the mark both on screen and on the server. The first test marks a file after the
 * screen's first sync and expects the favorites list to pick it up. The second flips the mark on a
 * room twice, checking the sheet's label, the row's favorite icon and the server's favorites list
 * after each step.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;

/**
 * The favorites list, and marking and unmarking a favorite from the More sheet.
 */
public class DirectoryFavoritesTest extends DirectoryTestCase {

    @Test
    public void favoritesListShowsServersFavorites() throws Exception {
        long room = createRoom("Projects");
        long folder = createFolder(room, "Drafts");
        long file = uploadFile(folder, "plan.txt", "plan".getBytes());
        DirectoryActivity activity = openDirectory().get();
        // Waiting for the root list first makes the request below land after the first sync, so
        // the file can only show if opening favorites fetches again.
        waitForNames(activity, Arrays.asList("Projects"));

        // Marked on another device of the user after the first sync.
        asUser("POST", "/api/v4/nodes/" + file + "/favorite", "{}");
        drawer(activity, R.id.nav_favorites);

        // waitForNames compares the whole list in order, so only the marked file may show, not its
        // room or folder.
        waitForNames(activity, Arrays.asList("plan.txt"));
        assertEquals(activity.getString(R.string.activity_title_favorites), activity.getToolbar().getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void moreSheetMarksAndUnmarksFavorite() throws Exception {
        createRoom("Projects");
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Projects"));

        View more = openMore(activity, "Projects");
        assertEquals(activity.getString(R.string.action_favorite_1),
                ((TextView) more.findViewById(R.id.text_favorite)).getText().toString());
        more.findViewById(R.id.container_favorite).performClick();

        // row() binds a fresh view on each poll, so the icon follows the adapter's current data
        // and not a stale row.
        AppDriver.waitFor(() -> row(activity, "Projects").findViewById(R.id.icon_favorite).getVisibility() == View.VISIBLE);
        assertEquals("Projects", favoritesOnServer().getJSONObject(0).getString("name"));

        // A new sheet is opened for the now marked room; its label must switch to the second
        // wording.
        more = openMore(activity, "Projects");
        assertEquals(activity.getString(R.string.action_favorite_2),
                ((TextView) more.findViewById(R.id.text_favorite)).getText().toString());
        more.findViewById(R.id.container_favorite).performClick();

        AppDriver.waitFor(() -> row(activity, "Projects").findViewById(R.id.icon_favorite).getVisibility() == View.GONE);
        assertEquals(0, favoritesOnServer().length());
    }

    private JSONArray favoritesOnServer() throws Exception {
        return asUser("GET", "/api/v4/nodes/favorites", null).getJSONArray("items");
    }
}
