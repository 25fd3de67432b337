/*
 * Opens the details dialog of a file from its More sheet and checks its name, parent path, size,
 * creator and file class row against the file uploaded through the admin API.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;

import org.junit.Test;

import java.util.Arrays;

/**
 * The info icon of the More sheet shows the node's fields as the server gave them.
 */
public class DirectoryNodeDetailsTest extends DirectoryTestCase {

    @Test
    public void detailsShowNodesFields() throws Exception {
        long room = createRoom("Projects");
        uploadFile(room, "report.pdf", new byte[2048]);
        DirectoryActivity activity = openDirectory().get();
        waitForNames(activity, Arrays.asList("Projects"));
        clickName(activity, "Projects");
        waitForNames(activity, Arrays.asList("report.pdf"));

        openMore(activity, "report.pdf").findViewById(R.id.icon_show_info).performClick();
        // The dialog fragment is found by its tag once the click has shown it.
        AppDriver.waitFor(() -> dialog(activity, "node_details_fragment") != null);

        Dialog details = ((DialogFragment) dialog(activity, "node_details_fragment")).getDialog();
        assertEquals("report.pdf", text(details, R.id.view_name_content));
        assertEquals("/Projects/", text(details, R.id.view_path_content));
        // 2048 bytes is 2048 / 1024 = 2.0 KB.
        assertEquals("2.0 KB", text(details, R.id.view_size_content));
        // The file was uploaded through the admin API, so its creator is the other user.
        assertEquals("Other User", text(details, R.id.view_created_by_content));
        assertEquals(View.VISIBLE, details.findViewById(R.id.container_file_class).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
