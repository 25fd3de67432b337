/*
 * Builds ShareActivity under Robolectric from send intents whose content URIs are served by the
 * OtherAppFiles provider, then checks on the test server what arrived in a room. One test browses
 * into a room and uploads two files; the other covers a signed-out start, a text-only share and an
 * encrypted room. The helpers find rows by name in the directory fragment's list and read a room's
 * children from the admin API as name and size strings.
 */
package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.OtherAppFiles;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.model.NodeData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Files shared from another app are uploaded into the folder the user browses to.
 */
public class ShareActivityTest extends ServerTestCase {

    @Test
    public void sharedFilesUploadedIntoChosenRoom() throws Exception {
        // The room is created through the admin API directly; the id from its JSON reply is used
        // later to list its children.
        long roomId = new JSONObject(adminRequest("POST", "/admin/api/v4/nodes/rooms", "{\"name\": \"Room\"}")).getLong("id");
        signedIn();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(otherAppFile("notes.txt", "first"));
        uris.add(otherAppFile("photo.jpg", "second"));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Resolving through the package manager checks that the manifest routes
        // ACTION_SEND_MULTIPLE of any type to ShareActivity.
        ResolveInfo target = AppDriver.app().getPackageManager().resolveActivity(send, 0);
        assertEquals(ShareActivity.class.getName(), target.activityInfo.name);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // Nothing goes into the top level, only into rooms and folders
        assertFalse(share.findViewById(R.id.fab).isEnabled());
        AppDriver.waitFor(() -> rowOf(share, "Room") >= 0);
        ListView list = list(share);
        // Clicks with no view and id 0, giving only the position; idle then runs the queued
        // main-thread work so that the button state is updated before it is checked.
        list.performItemClick(null, rowOf(share, "Room"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.findViewById(R.id.fab).isEnabled());

        share.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(share::isFinishing);
        AppDriver.waitFor(() -> names(roomId).size() == 2);
        // Sizes are the byte counts of the texts, first being 5 bytes and second 6, which shows
        // each file's content reached the file of its own name.
        assertEquals(new HashSet<>(Arrays.asList("notes.txt (5 bytes)", "photo.jpg (6 bytes)")), names(roomId));
    }

    /**
     * Not signed in: a toast and the screen closes. A share without files: an error, then the
     * screen closes. An encrypted room without the user's encryption set up: its set-up dialog,
     * and nothing is uploaded.
     */
    @Test
    public void refusedShares() throws Exception {
        // Not signed in yet, so setup alone finishes the screen; the same intent is used again
        // later for the encrypted room.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, otherAppFile("a.jpg", "x"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.message_e_not_logged_in), ShadowToast.getTextOfLatestToast());

        signedIn();
        // A text/plain share has EXTRA_TEXT but no EXTRA_STREAM; the screen answers it with
        // share_error_fragment.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        ShareActivity textShare = Robolectric.buildActivity(ShareActivity.class, text).setup().get();
        // Idle runs the pending fragment work so that the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment error = (DialogFragment) textShare.getSupportFragmentManager()
                .findFragmentByTag("share_error_fragment");
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textShare.isFinishing());

        long roomId = new JSONObject(adminRequest("POST", "/admin/api/v4/nodes/rooms", "{\"name\": \"Secret\"}")).getLong("id");
        adminRequest("PUT", "/admin/rooms/" + roomId + "/encryption", "{\"encrypted\": true}");
        ShareActivity encrypted = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        AppDriver.waitFor(() -> rowOf(encrypted, "Secret") >= 0);
        list(encrypted).performItemClick(null, rowOf(encrypted, "Secret"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        encrypted.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(() -> encrypted.getSupportFragmentManager().findFragmentByTag("encryption_setup_fragment") != null);
        assertFalse(encrypted.isFinishing());
        // names lists the room's children, so 0 means no upload has reached the server.
        assertEquals(0, names(roomId).size());
    }

    // Helpers

    /**
     * The user has signed in (which loads the account) and seen the main screen.
     */
    private void signedIn() throws Exception {
        openDirectory();
        // Reads getUserData off the main thread through AppDriver.inBackground and stops waiting
        // once it is non-null.
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> AppDriver.app().getUserData()) != null);
    }

    private Uri otherAppFile(String name, String content) throws Exception {
        // Each file goes into its own new temporary folder, so two calls with the same name do not
        // clash.
        File file = new File(mFolder.newFolder(), name);
        Files.write(file.toPath(), content.getBytes());
        // Registers the provider on each call; the URI is its authority followed by the file's
        // path.
        Robolectric.setupContentProvider(OtherAppFiles.class, OtherAppFiles.AUTHORITY);
        return Uri.parse("content://" + OtherAppFiles.AUTHORITY + file.getPath());
    }

    private static ListView list(ShareActivity share) {
        Fragment fragment = share.getSupportFragmentManager().findFragmentByTag("directory_fragment");
        // Null while the fragment or its view does not exist yet, so rowOf can be polled from the
        // start.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
    }

    private static int rowOf(ShareActivity share, String name) {
        ListView list = list(share);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Returns -1 when the list or adapter is missing or no NodeData item has exactly this
        // name; items of other types are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NodeData && name.equals(((NodeData) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The names and sizes of the node's children on the server.
     */
    private Set<String> names(long parentId) throws Exception {
        // Reads one reply from the admin API; two children with the same name and size would count
        // once in the set.
        JSONArray items = new JSONObject(adminRequest("GET", "/admin/api/v4/nodes?parent_id=" + parentId, null))
                .getJSONArray("items");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name") + " (" + items.getJSONObject(i).getLong("size") + " bytes)");
        }
        return names;
    }
}
