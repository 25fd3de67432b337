package at.drei.cloud.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * J49: files shared from another app are uploaded into the folder the user browses to.
 */
public class ShareActivityTest extends ServerTestCase {

    @Test
    public void sharedFilesUploadedIntoChosenRoom() throws Exception {
        long roomId = new JSONObject(admin("POST", "/admin/api/v4/nodes/rooms", "{\"name\": \"Room\"}")).getLong("id");
        signedIn();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(otherAppFile("notes.txt", "first"));
        uris.add(otherAppFile("photo.jpg", "second"));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ResolveInfo target = AppDriver.app().getPackageManager().resolveActivity(send, 0);
        assertEquals(ShareActivity.class.getName(), target.activityInfo.name);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // Nothing goes into the top level, only into rooms and folders
        assertFalse(share.findViewById(R.id.fab).isEnabled());
        AppDriver.waitFor(() -> rowOf(share, "Room") >= 0);
        ListView list = list(share);
        list.performItemClick(null, rowOf(share, "Room"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.findViewById(R.id.fab).isEnabled());

        share.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(share::isFinishing);
        AppDriver.waitFor(() -> names(roomId).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("notes.txt (5 bytes)", "photo.jpg (6 bytes)")), names(roomId));
    }

    /**
     * Not signed in: a toast and the screen closes. A share without files: an error, then the
     * screen closes. An encrypted room without the user's encryption set up: its set-up dialog,
     * and nothing is uploaded.
     */
    @Test
    public void refusedShares() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, otherAppFile("a.jpg", "x"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.message_e_not_logged_in), ShadowToast.getTextOfLatestToast());

        signedIn();
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        ShareActivity textShare = Robolectric.buildActivity(ShareActivity.class, text).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment error = (DialogFragment) textShare.getSupportFragmentManager()
                .findFragmentByTag("share_error_fragment");
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textShare.isFinishing());

        long roomId = new JSONObject(admin("POST", "/admin/api/v4/nodes/rooms", "{\"name\": \"Secret\"}")).getLong("id");
        admin("PUT", "/admin/rooms/" + roomId + "/encryption", "{\"encrypted\": true}");
        ShareActivity encrypted = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        AppDriver.waitFor(() -> rowOf(encrypted, "Secret") >= 0);
        list(encrypted).performItemClick(null, rowOf(encrypted, "Secret"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        encrypted.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(() -> encrypted.getSupportFragmentManager().findFragmentByTag("encryption_setup_fragment") != null);
        assertFalse(encrypted.isFinishing());
        assertEquals(0, names(roomId).size());
    }

    // Helpers

    /**
     * The user has signed in (which loads the account) and seen the main screen.
     */
    private void signedIn() throws Exception {
        openDirectory();
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> AppDriver.app().getUserData()) != null);
    }

    private Uri otherAppFile(String name, String content) throws Exception {
        File file = new File(mFolder.newFolder(), name);
        Files.write(file.toPath(), content.getBytes());
        Robolectric.setupContentProvider(OtherAppFiles.class, OtherAppFiles.AUTHORITY);
        return Uri.parse("content://" + OtherAppFiles.AUTHORITY + file.getPath());
    }

    private static ListView list(ShareActivity share) {
        Fragment fragment = share.getSupportFragmentManager().findFragmentByTag("directory_fragment");
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
    }

    private static int rowOf(ShareActivity share, String name) {
        ListView list = list(share);
        ListAdapter adapter = list == null ? null : list.getAdapter();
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
        JSONArray items = new JSONObject(admin("GET", "/admin/api/v4/nodes?parent_id=" + parentId, null))
                .getJSONArray("items");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name") + " (" + items.getJSONObject(i).getLong("size") + " bytes)");
        }
        return names;
    }

    private String admin(String method, String path, String json) throws Exception {
        Request request = new Request.Builder().url(mServer.url() + path).method(method,
                json == null ? null : RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            assertTrue(response + " " + text, response.isSuccessful());
            return text;
        }
    }

    /**
     * Another app's files: content://AUTHORITY/path.
     */
    public static class OtherAppFiles extends ContentProvider {

        static final String AUTHORITY = "test.other.app.files";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
