/*
 * Exercises the app's documents provider end to end under Robolectric against a test server, as
 * the system file picker would use it. Before each test, createProvider builds the provider and
 * seeds one room holding one uploaded text file through admin requests. The tests then sign in,
 * list roots and children through the ContentResolver, open, create and write documents, and check
 * the server's state and the posted notifications. The children helper drives the provider's
 * two-phase listing: a first query answered as loading, a change notification on the child URI,
 * then a second query with the real rows. Tests list the root and then the room before touching a
 * document in it, in the order a picker browses.
 */
package at.drei.cloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The system file picker browses, reads, writes and creates documents through the app's
 * documents provider, as the signed-in user on the server.
 */
public class DocumentsProviderTest extends ServerTestCase {

    /**
     * Authority that every roots, document and child URI here is built from; it has to match the
     * authority the provider is registered under for the resolver to reach it.
     */
    private static final String AUTHORITY = "at.drei.cloud.documents";

    private ContentResolver mResolver;
    /**
     * Node id of the room seeded in createProvider; used as the parent document id for listings
     * and creations.
     */
    private long mRoomId;
    /**
     * Node id of report.txt, the file seeded into that room; used as a document id and as the key
     * of its download record.
     */
    private long mFileId;

    @Before
    public void createProvider() throws Exception {
        mResolver = AppDriver.app().getContentResolver();
        // Builds and creates the provider so the resolver can route AUTHORITY queries to it; no
        // user is signed in yet at this point.
        Robolectric.buildContentProvider(DreiCloudDocumentsProvider.class).create();
        // The admin API answers with the new room as JSON, and its id is kept for the tests.
        mRoomId = new JSONObject(adminRequest("POST", "/admin/api/v4/nodes/rooms", "{\"name\": \"Room\"}")).getLong("id");
        // Seeds the file through the three-step upload in the helper below, so every test starts
        // with one file in the room.
        mFileId = upload(mRoomId, "report.txt", "server bytes");
    }

    @Test
    public void rootsAndChildren() throws Exception {
        // Before anyone signs in, the provider reports no roots at all.
        assertEquals(0, roots().size());
        DirectoryActivity directory = openDirectory().get();
        // Once the directory screen is open, exactly one root exists, with document id "0".
        assertEquals(List.of("0"), roots());

        // Rows read "name (mime type, flags)", and the flags are the integer column printed as a
        // string: the room is a directory whose only flag is create, and the file is text/plain
        // whose only flag is write.
        assertEquals(List.of("Room (" + Document.MIME_TYPE_DIR + ", " + Document.FLAG_DIR_SUPPORTS_CREATE + ")"),
                children("0"));
        assertEquals(List.of("report.txt (text/plain, " + Document.FLAG_SUPPORTS_WRITE + ")"),
                children(Long.toString(mRoomId)));

        // Logging out tells the picker to drop the root
        AtomicBoolean changed = new AtomicBoolean();
        // Watches the roots URI only, not its descendants; with a null handler onChange runs on
        // the notifying thread, and the AtomicBoolean carries the signal to waitFor.
        mResolver.registerContentObserver(DocumentsContract.buildRootsUri(AUTHORITY), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        ((NavigationView) directory.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Runs the main looper so the logout action has shown its confirmation fragment before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment question = (DialogFragment) directory.getSupportFragmentManager().findFragmentByTag("logout_fragment");
        ((AlertDialog) question.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the roots change before querying again; querying earlier could still see the
        // signed-in root.
        AppDriver.waitFor(changed::get);
        assertEquals(0, roots().size());
    }

    @Test
    public void readDocument() throws Exception {
        login();
        // Browsing the root and then the room, as a picker does, lets the provider load the room's
        // listing before the file is opened; children also waits for each listing to finish.
        children("0");
        children(Long.toString(mRoomId));

        // The resolver call runs off the main thread, as a picker's call to the provider would.
        ParcelFileDescriptor fd = AppDriver.inBackground(() -> mResolver.openFileDescriptor(document(mFileId), "r"));
        // Robolectric's pipes are files that don't block the reader, so read once the app has the
        // whole download
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> {
            // Reads the file's download record from the app's database on a background thread; it
            // is null until a download has been recorded.
            DownloadData download = AppDriver.app().getDatabase().downloadDataDao().getDownload(mFileId);
            // Keeps polling while there is no record or its status differs from 5.
            return download != null && download.getStatus() == 5;
        }));
        // AutoCloseInputStream also closes the descriptor when the stream is closed.
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            assertEquals("server bytes", new String(in.readAllBytes()));
        }
        // and keeps a copy
        assertEquals("server bytes", new String(Files.readAllBytes(
                new File(AppDriver.app().getFilesDir(), "downloads/" + mFileId).toPath())));
    }

    @Test
    public void writeNewDocumentUploads() throws Exception {
        login();
        children("0");
        children(Long.toString(mRoomId));

        AppDriver.inBackground(() -> {
            // Creates notes.txt in the room; the test later polls the server for it instead of
            // expecting it at once.
            Uri created = DocumentsContract.createDocument(mResolver, document(mRoomId), "text/plain", "notes.txt");
            // Mode "w"; closing the try block closes both the stream and the descriptor, after
            // which the written bytes are expected to reach the server.
            try (ParcelFileDescriptor fd = mResolver.openFileDescriptor(created, "w");
                 FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write("written in another app".getBytes());
            }
            return null;
        });

        AppDriver.waitFor(() -> child(mRoomId, "notes.txt") != null);
        // The server's size is the written length: "written in another app" has 22 ASCII
        // characters, so 22 bytes.
        assertEquals("written in another app".length(), child(mRoomId, "notes.txt").getLong("size"));
        // Exactly one notification is expected, and its text names the uploaded file.
        AppDriver.waitFor(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals(String.format(AppDriver.app().getString(R.string.notify_upload_text_complete_1), "notes.txt"),
                shadowOf(notification).getContentText().toString());
        NotificationManager manager = AppDriver.app().getSystemService(NotificationManager.class);
        // Checks that the notification was posted to a channel the app actually created on the
        // manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void createDirectory() throws Exception {
        login();
        children("0");
        children(Long.toString(mRoomId));

        Uri created = AppDriver.inBackground(() -> DocumentsContract.createDocument(mResolver,
                document(mRoomId), Document.MIME_TYPE_DIR, "Folder"));
        // Unlike the upload, the folder is looked up on the server right after createDocument
        // returns, with no waiting.
        JSONObject folder = child(mRoomId, "Folder");
        assertEquals("folder", folder.getString("type"));
        // The returned URI's document id is the new server node id as a decimal string.
        assertEquals(Long.toString(folder.getLong("id")), DocumentsContract.getDocumentId(created));
    }

    /**
     * What the picker is told when the user may not: rows without create and write flags, a
     * folder that can't be created (an error notification), a listing that fails (its error).
     */
    @Test
    public void permissionsAndErrors() throws Exception {
        // Removes create and change permissions on the room before signing in, so the listings
        // already reflect them.
        adminRequest("PUT", "/admin/rooms/" + mRoomId + "/permissions", "{\"create\": false, \"change\": false}");
        login();
        // Both rows now carry flags 0: the room accepts no new documents and the file accepts no
        // writes.
        assertEquals(List.of("Room (" + Document.MIME_TYPE_DIR + ", 0)"), children("0"));
        assertEquals(List.of("report.txt (text/plain, 0)"), children(Long.toString(mRoomId)));

        try {
            // inBackground wraps the provider's failure in an ExecutionException whose cause has
            // to be a FileNotFoundException.
            AppDriver.inBackground(() -> DocumentsContract.createDocument(mResolver,
                    document(mRoomId), Document.MIME_TYPE_DIR, "Folder"));
            fail();
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof FileNotFoundException);
        }
        // The failed creation leaves no folder on the server.
        assertNull(child(mRoomId, "Folder"));
        // The failure is reported as one notification whose text contains the create-permission
        // error message.
        assertEquals(1, notifications().size());
        assertTrue(shadowOf(notifications().get(0)).getContentText().toString()
                .contains(AppDriver.app().getString(DreiCloudResponseCode.PERMISSION_CREATE_ERROR.getTextResId())));

        // With read permission removed, a new listing of the room fails and the helper returns
        // "error: message" as its first row.
        adminRequest("PUT", "/admin/rooms/" + mRoomId + "/permissions", "{\"read\": false}");
        assertEquals("error: " + AppDriver.app().getString(DreiCloudResponseCode.PERMISSION_READ_ERROR.getTextResId()),
                children(Long.toString(mRoomId)).get(0));
    }

    // Helpers

    private static Uri document(long nodeId) {
        // Document ids are node ids as decimal strings; the root uses "0".
        return DocumentsContract.buildDocumentUri(AUTHORITY, Long.toString(nodeId));
    }

    /**
     * The document ids of the roots.
     */
    private List<String> roots() throws Exception {
        return AppDriver.inBackground(() -> {
            List<String> ids = new ArrayList<>();
            // Queries the roots URI and collects the document id column of every row, in cursor
            // order.
            try (Cursor cursor = mResolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null)) {
                while (cursor.moveToNext()) {
                    ids.add(string(cursor, Root.COLUMN_DOCUMENT_ID));
                }
            }
            return ids;
        });
    }

    /**
     * Lists the children as a picker does: the first answer is loading, and the picker queries
     * again when the provider tells it that the listing changed. Gives "name (mime type, flags)",
     * after "error: message" when the listing failed.
     */
    private List<String> children(String documentId) throws Exception {
        // URI of the listing of documentId's children.
        Uri uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, documentId);
        AtomicBoolean changed = new AtomicBoolean();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        };
        // Registered before the first query so a change notification sent as the listing finishes
        // can't be missed.
        mResolver.registerContentObserver(uri, false, observer);
        // The first answer must be flagged EXTRA_LOADING; that cursor is closed right away.
        assertTrue(AppDriver.inBackground(() -> {
            try (Cursor loading = mResolver.query(uri, null, null, null)) {
                return loading.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING);
            }
        }));
        AppDriver.waitFor(changed::get);
        // Unregistered after use so observers don't pile up across repeated calls on the same URI.
        mResolver.unregisterContentObserver(observer);

        return AppDriver.inBackground(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor cursor = mResolver.query(uri, null, null, null)) {
                // The second answer must no longer be loading.
                assertFalse(cursor.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
                // A failed listing puts its message in EXTRA_ERROR; it is added ahead of any rows.
                if (cursor.getExtras().containsKey(DocumentsContract.EXTRA_ERROR)) {
                    rows.add("error: " + cursor.getExtras().getString(DocumentsContract.EXTRA_ERROR));
                }
                while (cursor.moveToNext()) {
                    rows.add(string(cursor, Document.COLUMN_DISPLAY_NAME) + " ("
                            + string(cursor, Document.COLUMN_MIME_TYPE) + ", "
                            + string(cursor, Document.COLUMN_FLAGS) + ")");
                }
            }
            return rows;
        });
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws for a column the cursor lacks, so a missing column fails
        // the test.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static List<Notification> notifications() {
        // Every notification currently posted through the shadow notification manager.
        return shadowOf(AppDriver.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The child with the given name on the server, or null.
     */
    private JSONObject child(long parentId, String name) throws Exception {
        // Lists the parent's children through the admin API and returns the first item whose name
        // matches.
        JSONArray items = new JSONObject(adminRequest("GET", "/admin/api/v4/nodes?parent_id=" + parentId, null)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("name").equals(name)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private long upload(long parentId, String name, String content) throws Exception {
        // First step: opens an upload for the parent and file name; the response carries the
        // upload id.
        String uploadId = new JSONObject(adminRequest("POST", "/admin/api/v4/nodes/files/uploads",
                new JSONObject().put("parentId", parentId).put("name", name).toString())).getString("uploadId");
        // Second step: PUTs the content bytes as octet stream to the upload URL with a plain
        // OkHttp client.
        Request request = new Request.Builder().url(mServer.url() + "/admin/api/v4/uploads/" + uploadId)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), content.getBytes())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
        // Third step: completing the upload returns the new node as JSON, whose id is returned.
        return new JSONObject(adminRequest("PUT", "/admin/api/v4/uploads/" + uploadId + "/complete", "{}")).getLong("id");
    }
}
