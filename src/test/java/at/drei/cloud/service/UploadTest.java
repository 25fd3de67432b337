/*
 * Drives uploads end to end against the test server. A room is created through the admin client
 * and opened in DirectoryActivity through its node list. An entry of the create sheet is then
 * tapped, and the test answers the started picker or camera intent the way the system would.
 * Picked files are served by PickerProvider from a temp folder, while camera output goes through
 * the app's FilesProvider. Results are checked by listing and downloading the room's children on
 * the server, or by reading the upload notification and the upload database. Each test calls
 * openRoom before pick or tapSheetEntry, since both use the FAB and sheet of that activity.
 */
package at.drei.cloud.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.model.UploadData;
import at.drei.cloud.provider.FilesProvider;
import at.drei.cloud.service.upload.UploadNotifier;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.Node;

import org.junit.Test;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uploads started from the create sheet of a room, with the picked or photographed files
 * read through content URIs, and the rules and failures they rest on.
 */
public class UploadTest extends ServerTestCase {

    /**
     * Authority under which PickerProvider is registered and which pickerUri puts into every
     * picked URI, so the app's resolver calls on those URIs land in PickerProvider.
     */
    private static final String PICKER = "test.picker";

    @Test
    public void uploadFilesFromCreateSheet() throws Exception {
        long roomId = createRoom("Docs");
        File picked = mFolder.newFolder("picked");
        write(new File(picked, "notes.txt"), "some notes");
        write(new File(picked, "list.csv"), "a,b,c");
        ContentProviderController.of(new PickerProvider(picked)).create(PICKER);
        // The file entry asks for this permission before starting its picker (see
        // storagePermissionIsAskedBeforeFilePicker); granting it up front lets pick receive the
        // GET_CONTENT intent directly.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        DirectoryActivity activity = openRoom(roomId);
        ShadowActivity.IntentForResult request = pick(activity, R.id.container_upload_file);

        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("*/*", request.intent.getType());
        Intent result = new Intent();
        // A multi-selection comes back as ClipData with one item per file: newRawUri with a null
        // label holds the first URI and addItem adds the second.
        result.setClipData(ClipData.newRawUri(null, pickerUri("notes.txt")));
        result.getClipData().addItem(new ClipData.Item(pickerUri("list.csv")));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);

        // Uploads run in the background, so the server is polled until both children exist before
        // anything is downloaded.
        AppDriver.waitFor(() -> children(roomId).size() == 2);
        assertEquals("some notes", download(child(roomId, "notes.txt")));
        assertEquals("a,b,c", download(child(roomId, "list.csv")));
    }

    @Test
    public void uploadPhotoAndVideoFromGallery() throws Exception {
        long roomId = createRoom("Media");
        File picked = mFolder.newFolder("picked");
        write(new File(picked, "beach.jpg"), "jpeg bytes");
        write(new File(picked, "clip.mp4"), "mp4 bytes");
        ContentProviderController.of(new PickerProvider(picked)).create(PICKER);
        DirectoryActivity activity = openRoom(roomId);

        ShadowActivity.IntentForResult photo = pick(activity, R.id.container_upload_photo);
        assertEquals(Intent.ACTION_PICK, photo.intent.getAction());
        assertEquals("image/*", photo.intent.getType());
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().setData(pickerUri("beach.jpg")));
        // Waiting for the first child before the video pick makes the count of two further down
        // belong to two separate uploads.
        AppDriver.waitFor(() -> children(roomId).size() == 1);

        ShadowActivity.IntentForResult video = pick(activity, R.id.container_upload_video);
        assertEquals(Intent.ACTION_PICK, video.intent.getAction());
        assertEquals("video/*", video.intent.getType());
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK,
                new Intent().setData(pickerUri("clip.mp4")));
        AppDriver.waitFor(() -> children(roomId).size() == 2);

        assertEquals("jpeg bytes", download(child(roomId, "beach.jpg")));
        assertEquals("mp4 bytes", download(child(roomId, "clip.mp4")));
    }

    @Test
    public void takePhotoAndUpload() throws Exception {
        long roomId = createRoom("Camera");
        // The camera writes through the app's own FilesProvider, which has to be reachable through
        // the content resolver before the capture intent hands out its URI.
        installFilesProvider();
        // A fake camera activity with a DEFAULT-category filter for ACTION_IMAGE_CAPTURE lets a
        // package manager query for that action find an activity.
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(camera, filter);
        DirectoryActivity activity = openRoom(roomId);

        ShadowActivity.IntentForResult capture = pick(activity, R.id.container_use_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app names the photo's target through EXTRA_OUTPUT; its authority and first path
        // segment show it points under uploads in FilesProvider.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("at.drei.cloud.files", output.getAuthority());
        assertEquals("uploads", output.getPathSegments().get(0));
        // The camera app writes the photo to the given URI.
        try (ParcelFileDescriptor fd = AppDriver.app().getContentResolver().openFileDescriptor(output, "w");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write("photo bytes".getBytes(StandardCharsets.UTF_8));
        }
        // A capture result carries no data, so the app has to take the photo from the URI it
        // handed out.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        AppDriver.waitFor(() -> children(roomId).size() == 1);
        Node photo = children(roomId).get(0);
        // The uploaded node is named after the last segment of the output URI.
        assertEquals(output.getLastPathSegment(), photo.getName());
        assertEquals("photo bytes", download(photo.getId()));
        // After the upload, the local file under files/uploads with the node's name is expected to
        // go away, so the test waits until it no longer exists.
        AppDriver.waitFor(() -> !new File(AppDriver.app().getFilesDir(), "uploads/" + photo.getName()).exists());
    }

    @Test
    public void uploadEmptyFileFinishes() throws Exception {
        long roomId = createRoom("Docs");
        File picked = mFolder.newFolder("picked");
        // Writing an empty string yields a zero-byte file, whose size PickerProvider reports as 0.
        write(new File(picked, "empty.txt"), "");
        ContentProviderController.of(new PickerProvider(picked)).create(PICKER);
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DirectoryActivity activity = openRoom(roomId);

        ShadowActivity.IntentForResult request = pick(activity, R.id.container_upload_file);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(pickerUri("empty.txt")));

        // Completion is read from the upload notification text, which shows the upload of a
        // zero-length file reached its finished state.
        AppDriver.waitFor(() -> uploadNotificationText().equals(
                activity.getString(R.string.notify_upload_text_complete_1, "empty.txt")));
        assertEquals(1, children(roomId).size());
        assertEquals(0L, children(roomId).get(0).getSize());
        assertEquals("", download(child(roomId, "empty.txt")));
    }

    @Test
    public void storagePermissionIsAskedBeforeFilePicker() throws Exception {
        long roomId = createRoom("Docs");
        DirectoryActivity activity = openRoom(roomId);

        // Denied: no picker, an error instead.
        tapSheetEntry(activity, R.id.container_upload_file);
        // The tap leads to a permission request rather than a picker; the test waits for it and
        // answers it itself through onRequestPermissionsResult.
        AppDriver.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppDriver.waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.E170), snackbarText(activity));
        // startedActions drains the record of started activities, so this both checks that no
        // picker was started and clears the record for the second round.
        assertEquals(Collections.emptyList(), startedActions(activity));

        // Granted: the picker follows.
        tapSheetEntry(activity, R.id.container_upload_file);
        // A second tap issues a new request, and comparing by identity with the first one detects
        // that it arrived.
        AppDriver.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != request);
        // The shadow grant comes before the result, so any later permission check by the app sees
        // the same grant the result reports; the answer reuses the first request's code and
        // permission array.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.waitFor(() -> startedActions(activity).contains(Intent.ACTION_GET_CONTENT));
    }

    @Test
    public void failedUploadsShowFailedNotificationAndStatus() throws Exception {
        long roomId = createRoom("Docs");
        File picked = mFolder.newFolder("picked");
        write(new File(picked, "notes.txt"), "some notes");
        ContentProviderController.of(new PickerProvider(picked)).create(PICKER);
        DirectoryActivity activity = openRoom(roomId);

        // The picked file can't be read.
        ShadowActivity.IntentForResult photo = pick(activity, R.id.container_upload_photo);
        // gone.jpg was never written to the picked folder, so PickerProvider reports size 0 for it
        // and its openFile throws FileNotFoundException when the app opens it.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().setData(pickerUri("gone.jpg")));
        AppDriver.waitFor(() -> uploadNotificationText().equals(activity.getString(
                R.string.notify_upload_text_failed_1, "gone.jpg") + " " + activity.getString(R.string.E153)));
        // Besides the notification, the failed row in the upload database carries the response
        // code for the unreadable file.
        assertEquals(DreiCloudResponseCode.FS_FILE_READ_FAILED.getNumber(), failedUploadCode("gone.jpg"));

        // Meanwhile the server took away the permission to create files in the room.
        adminRequest("PUT", "/admin/rooms/" + roomId + "/permissions", "{\"create\": false}");
        photo = pick(activity, R.id.container_upload_photo);
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().setData(pickerUri("notes.txt")));
        AppDriver.waitFor(() -> uploadNotificationText().equals(activity.getString(
                R.string.notify_upload_text_failed_1, "notes.txt") + " " + activity.getString(R.string.E363)));
        assertEquals(DreiCloudResponseCode.PERMISSION_CREATE_ERROR.getNumber(), failedUploadCode("notes.txt"));
        // Neither upload created a node in the room.
        assertEquals(0, children(roomId).size());
    }

    @Test
    public void uploadIntoEncryptedRoomNeedsKeyPair() throws Exception {
        long roomId = createRoom("Secret");
        adminRequest("PUT", "/admin/rooms/" + roomId + "/encryption", "{\"encrypted\": true}");
        DirectoryActivity activity = openRoom(roomId);

        tapSheetEntry(activity, R.id.container_upload_photo);

        AppDriver.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("encryption_setup_fragment") != null);
        // The encryption setup is shown in place of a picker, and nothing was started for a
        // result.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------------------------------------

    /** The error code of the failed (status 6) upload of the name. */
    private static int failedUploadCode(String name) throws Exception {
        // Upload rows are read through AppDriver.inBackground, and only those with the failed
        // status are searched. The first row with the name gives the code; with no such row the
        // test fails with an AssertionError naming the file.
        for (UploadData upload : AppDriver.inBackground(
                () -> AppDriver.app().getDatabase().uploadDataDao().getUploadsByStatus(6))) {
            if (name.equals(upload.getName())) {
                return upload.getErrorCode();
            }
        }
        throw new AssertionError(name + " did not fail");
    }

    private static String uploadNotificationText() {
        // Reads the text of the notification under the id UploadNotifier hands out. With no such
        // notification it returns an empty string, so the waitFor comparisons stay false instead
        // of throwing; a notification without text gives the string "null".
        Notification notification = shadowOf((NotificationManager) AppDriver.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(UploadNotifier.getNotificationId());
        return notification != null ? String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)) : "";
    }

    /** The actions of the activities started since the last call, without permission requests. */
    private static List<String> startedActions(DirectoryActivity activity) {
        List<String> actions = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Each call takes one entry off the record, so the loop empties it and a later call only
        // sees newer starts.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Permission requests appear in the record as started activities with
            // ACTION_REQUEST_PERMISSIONS and are skipped, so only real pickers count.
            if (!next.intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
                actions.add(next.intent.getAction());
            }
        }
        return actions;
    }

    private static String snackbarText(DirectoryActivity activity) {
        // The snackbar's text view exists only while a snackbar is shown, so null means none yet.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }

    /**
     * Registers the app's FilesProvider as Android does for a provider of the app's own package:
     * attached to the application object (Robolectric would attach it to the base context).
     */
    private static void installFilesProvider() {
        // resolveContentProvider reads the manifest entry for the authority. attachInfo then binds
        // the provider to the application and runs its onCreate, and registerProviderInternal
        // routes resolver calls for that authority to this instance.
        ProviderInfo info = AppDriver.app().getPackageManager().resolveContentProvider("at.drei.cloud.files", 0);
        FilesProvider provider = new FilesProvider();
        provider.attachInfo(AppDriver.app(), info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }

    private long createRoom(String name) throws Exception {
        // Rooms are created as admin on the server, so the app learns of them only when it lists
        // nodes after login.
        return admin().nodes().createRoom(new CreateRoomRequest.Builder(name).build()).getId();
    }

    private List<Node> children(long parentId) throws Exception {
        // Lists the node's children on the server through the admin client, independent of what
        // the app shows.
        return admin().nodes().getNodes(parentId, 0, 500).getItems();
    }

    private long child(long parentId, String name) throws Exception {
        // The first child with the exact name wins; no match ends the test with an AssertionError.
        for (Node node : children(parentId)) {
            if (node.getName().equals(name)) {
                return node.getId();
            }
        }
        throw new AssertionError(name + " not found");
    }

    private String download(long nodeId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Streams the whole file into memory and decodes it as UTF-8, matching how write encoded
        // the picked files.
        admin().nodes().downloadFile("check", nodeId, out, null);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Signs in, waits for the room in the list and taps it. */
    private DirectoryActivity openRoom(long roomId) throws Exception {
        DirectoryActivity activity = openDirectory().get();
        // The account data the app fetches after the login, as a user's first taps would find it.
        AppDriver.waitFor(() -> AppDriver.app().getUserData() != null);
        // The room appears only once the node list has loaded, so its position is polled until it
        // is found.
        AppDriver.waitFor(() -> position(activity, roomId) >= 0);
        AbsListView list = nodeList(activity);
        int position = position(activity, roomId);
        // The click goes through the adapter's view at the room's position, with the room id as
        // the item id, as a real tap on the row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, roomId);
        // Opening the room replaces the directory fragment, so a list object other than the
        // captured one means the room's content is shown.
        AppDriver.waitFor(() -> nodeList(activity) != null && nodeList(activity) != list);
        // Forgets the start of this screen, which the login left in the record of started activities.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // next
        }
        return activity;
    }

    /** The list or grid shown by the current directory fragment. */
    private static AbsListView nodeList(DirectoryActivity activity) {
        // Returns null until the fragment exists and has a view, which callers treat as not loaded
        // yet.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("directory_fragment");
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        AbsListView list = fragment.getView().findViewById(R.id.list);
        // The fragment shows either a list or a grid; when the list is not visible, the grid is
        // the one in use.
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) fragment.getView().findViewById(R.id.grid);
    }

    private static int position(DirectoryActivity activity, long nodeId) {
        // Gives the adapter position of the node, matched by item id, or -1 when there is no list
        // yet or the node is not in it.
        AbsListView list = nodeList(activity);
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == nodeId) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the create sheet with the FAB, taps the entry and returns the picker it started. */
    private static ShadowActivity.IntentForResult pick(DirectoryActivity activity, int entryId) throws Exception {
        tapSheetEntry(activity, entryId);
        // peek leaves the entry in the record while polling, and the final get takes it off, so
        // later pick calls see only new starts.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void tapSheetEntry(DirectoryActivity activity, int entryId) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        // The sheet's fragment appears after the FAB click is handled, so its view is awaited
        // before the entry is clicked.
        AppDriver.waitFor(() -> sheet(activity) != null);
        sheet(activity).findViewById(entryId).performClick();
    }

    private static View sheet(DirectoryActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("create_fragment");
        return fragment != null ? fragment.getView() : null;
    }

    private static Uri pickerUri(String name) {
        return new Uri.Builder().scheme("content").authority(PICKER).appendPath(name).build();
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Text goes out as UTF-8 bytes, so the file length equals the byte count: 10 for "some
            // notes".
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Plays the gallery or file manager: serves the files of a folder with their name and size.
     */
    private static class PickerProvider extends ContentProvider {
        /**
         * Folder the provider serves from; every URI is resolved by its last path segment inside
         * it.
         */
        private final File mFolder;

        PickerProvider(File folder) {
            mFolder = folder;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Selection and sort order are ignored, and one row is built for the named file
            // whether or not it exists.
            File file = new File(mFolder, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            // RowBuilder.add by column name skips columns missing from the projection, so callers
            // get only the name and size they asked for; a missing file has length 0.
            row.add(OpenableColumns.DISPLAY_NAME, file.getName());
            row.add(OpenableColumns.SIZE, file.length());
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every mode opens read-only, and a missing file makes ParcelFileDescriptor.open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(mFolder, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is offered for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes aren't served: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
