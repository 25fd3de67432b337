/*
 * Checks camera upload from the settings screen through to the server. setUpDevice registers
 * CameraRoll as the device's media store, creates DCIM/Camera on external storage, grants storage
 * access and activates a Wi-Fi connection. takePicture writes a file into that folder and inserts
 * its row into CameraRoll, from which the app reads items and content. The tests play the system
 * by running scheduled jobs through runJob, where periodic job 1 runs before the one-time job 2 it
 * schedules. Results are checked as nodes on the server through a separate admin client and as the
 * notification under id 2.
 */
package at.drei.cloud.service.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.fragment.app.DialogFragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.DreiCloudSettings;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.ui.directory.PickerActivity;
import at.drei.cloud.ui.setting.SettingsActivity;

import com.pelladex.sdk.PelladexAuth;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.Node;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Photos and videos of the device's camera folder go to the folder chosen in the settings.
 */
public class CameraUploadTest extends ServerTestCase {

    /**
     * Client for the test server's admin path, used to create rooms and to list and download what
     * arrived, apart from the app's own session.
     */
    private PelladexClient mAdmin;
    /**
     * Camera folder on external storage; takePicture writes into it and derives each row's bucket
     * id from it.
     */
    private File mCameraDir;

    @Before
    public void setUpDevice() throws Exception {
        mAdmin = new PelladexClient.Builder(new URL(mServer.url() + "/admin"))
                .auth(new PelladexAuth(null, null, "any", null)).build();
        // MediaStore URIs use the authority media, so registering CameraRoll there routes the
        // app's media queries and file opens to its in-memory table.
        Robolectric.setupContentProvider(CameraRoll.class, "media");
        mCameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs returns false if the folder was not created, which stops setup right here.
        assertTrue(mCameraDir.mkdirs());
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi connection is the default; uploadFollowsTheResetNetworkAndItemSettings
        // switches to mobile data to test that rule.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void cameraItemsAreUploadedToTheFolderChosenInSettings() throws Exception {
        long roomId = mAdmin.nodes().createRoom(new CreateRoomRequest.Builder("Camera").build()).getId();
        byte[] photo = takePicture("IMG_1.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        openDirectory();
        // Waits until the app has the room in its local node database before the settings flow
        // picks it as the target.
        AppDriver.waitFor(() -> AppDriver.inBackground(() -> AppDriver.app().getDatabase().nodeDataDao().getNode(roomId)) != null);

        // Switching camera upload on asks for the folder, then whether to upload what is there.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        AppDriver.clickPreference(settings.get(), "pref_camera_upload");
        ShadowActivity.IntentForResult pick = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals("pick_target", pick.intent.getAction());
        // The picker starts with the intent the settings screen sent; onDirectoryClicked enters
        // the room and the FAB confirms it as the target.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick.intent).setup().get();
        picker.onDirectoryClicked(roomId);
        picker.findViewById(R.id.fab).performClick();
        AppDriver.waitFor(picker::isFinishing);
        // The picker's result code and data go back to the settings screen as the system would
        // deliver them.
        shadowOf(settings.get()).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppDriver.clickDialogButton(settings.get(), "camera_upload_existing_fragment", DialogInterface.BUTTON_POSITIVE);
        // Services started by the dialog answer are run here, before the settings are read back.
        AppDriver.runStartedServices();
        DreiCloudSettings prefs = AppDriver.app().getSettings();
        assertTrue(prefs.isCameraUploadEnabled());
        assertEquals(roomId, prefs.getCameraUploadFolderId());
        AppDriver.clickPreference(settings.get(), "pref_camera_upload_interval");
        DialogFragment intervals = (DialogFragment) settings.get().getSupportFragmentManager()
                .findFragmentByTag("camera_upload_interval_fragment");
        // The option tagged 60 sets the interval, and pending job 1 then repeats every 60 × 60000
        // ms = 3,600,000 ms, one hour.
        intervals.getDialog().getWindow().getDecorView().findViewWithTag("60").performClick();
        JobScheduler scheduler = (JobScheduler) AppDriver.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(60 * 60000L, scheduler.getPendingJob(1).getIntervalMillis());

        // This video is taken after setup, so it is a new item on top of the existing photo.
        byte[] video = takePicture("VID_2.mp4", "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        // The system runs the periodic job, which schedules the one-time upload job.
        runJob(1);
        runJob(2);
        // Both conditions are polled: the service has stopped and both files are on the server.
        AppDriver.waitFor(() -> !CameraUploadService.isRunning() && mAdmin.nodes().getNodes(roomId, 0, 10).getItems().size() == 2);

        List<Node> uploaded = mAdmin.nodes().getNodes(roomId, 0, 10).getItems();
        assertEquals("IMG_1.jpg", uploaded.get(0).getName());
        assertEquals("VID_2.mp4", uploaded.get(1).getName());
        // takePicture returned the written bytes, so the downloads must match them byte for byte.
        assertArrayEquals(photo, download(uploaded.get(0).getId()));
        assertArrayEquals(video, download(uploaded.get(1).getId()));
        NotificationManager notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(AppDriver.app().getString(R.string.notify_c_upload_text_complete),
                shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void uploadFollowsTheResetNetworkAndItemSettings() throws Exception {
        long roomId = mAdmin.nodes().createRoom(new CreateRoomRequest.Builder("Camera").build()).getId();
        login();
        DreiCloudSettings prefs = AppDriver.app().getSettings();
        prefs.setCameraUploadEnabled(true);
        prefs.setCameraUploadFolderId(roomId);
        // Only photos are to be uploaded, so VID_2 later stays on the device.
        prefs.setCameraUploadItems("photos");
        // A reset without the existing items marks them as done.
        takePicture("IMG_1.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        AppDriver.app().startService(new Intent(AppDriver.app(), CameraUploadService.class)
                .setAction("at.drei.cloud.action.RESET").putExtra("UPLOAD_EXISTING", false));
        // The reset is handled now, before the new items exist, so only IMG_1 counts as existing.
        AppDriver.runStartedServices();
        takePicture("VID_2.mp4", "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        takePicture("IMG_3.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

        // On mobile data nothing goes until the user allows it.
        ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        runJob(1);
        // With mobile data not allowed, job 2 returns false, so no upload goes on.
        assertFalse(runJob(2));
        prefs.setCameraUploadMobile(true);
        // runJob cancelled one-time job 2 before running it, so job 1 has to run again to schedule
        // it anew.
        runJob(1);
        assertTrue(runJob(2));
        AppDriver.waitFor(() -> !CameraUploadService.isRunning() && !mAdmin.nodes().getNodes(roomId, 0, 10).getItems().isEmpty());

        List<Node> uploaded = mAdmin.nodes().getNodes(roomId, 0, 10).getItems();
        assertEquals(1, uploaded.size());
        // Only IMG_3 arrives: IMG_1 was marked done by the reset, and VID_2 is a video outside the
        // photos setting.
        assertEquals("IMG_3.jpg", uploaded.get(0).getName());
    }

    @Test
    public void notificationActionsRetryAndDisableTheUpload() throws Exception {
        login();
        DreiCloudSettings prefs = AppDriver.app().getSettings();
        prefs.setCameraUploadEnabled(true);
        shadowOf(AppDriver.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        runJob(1);
        // Without the storage permission, the upload job stops at once and returns false.
        assertFalse(runJob(2));

        // Without the storage permission the failure notification offers a retry.
        NotificationManager notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification failed = shadowOf(notifications).getNotification(2);
        assertEquals(AppDriver.app().getString(R.string.notify_c_upload_action_retry), failed.actions[0].title.toString());
        // Sending the action's PendingIntent and idling the main looper lets its receiver run,
        // which schedules job 2 again.
        failed.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isScheduled(2));

        // The stop action, offered while an upload runs, switches camera upload off and drops the job.
        AppDriver.app().sendBroadcast(new Intent("at.drei.cloud.event.CAMERA_UPLOAD_DISABLE"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both the preference and pending job 2 are checked after the broadcast has been handled
        // on the main looper.
        assertFalse(prefs.isCameraUploadEnabled());
        assertFalse(isScheduled(2));
    }

    /** Stores a new camera file and its MediaStore row, as the camera app does. */
    private byte[] takePicture(String name, String mimeType, int mediaType) throws Exception {
        // Each file holds "content of " plus its name, e.g. 20 bytes for IMG_1.jpg.
        byte[] content = ("content of " + name).getBytes(StandardCharsets.UTF_8);
        File file = new File(mCameraDir, name);
        Files.write(file.toPath(), content);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.SIZE, content.length);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        // The bucket id is the hash of the lower-cased canonical folder path, so a query for the
        // camera bucket by that hash finds these rows.
        values.put(MediaStore.Files.FileColumns.BUCKET_ID, mCameraDir.getCanonicalPath().toLowerCase().hashCode());
        // The insert reaches CameraRoll.insert through the media authority and lands in its files
        // table.
        AppDriver.app().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return content;
    }

    /**
     * Plays the system's part: runs the pending job with the id on its service and returns
     * whether the job goes on working.
     */
    private static boolean runJob(int id) {
        JobScheduler scheduler = (JobScheduler) AppDriver.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(id);
        assertNotNull("Job " + id + " is not scheduled", job);
        // A one-time job leaves the pending list once the system starts it, so it is cancelled
        // here while periodic job 1 stays scheduled; running job 2 twice therefore needs job 1 in
        // between.
        if (!job.isPeriodic()) {
            scheduler.cancel(id);
        }
        // The job's service is looked up by class name through AppDriver.service; onStartJob gets
        // no parameters, and true means work goes on in the background.
        return ((JobService) AppDriver.service(job.getService().getClassName())).onStartJob(null);
    }

    private static boolean isScheduled(int id) {
        JobScheduler scheduler = (JobScheduler) AppDriver.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(id) != null;
    }

    private byte[] download(long nodeId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mAdmin.nodes().downloadFile("check", nodeId, out, null);
        // Raw bytes are returned so assertArrayEquals can compare them with takePicture's content.
        return out.toByteArray();
    }

    /**
     * The device's media store (files table of MediaStore, authority "media"), kept in memory.
     */
    public static class CameraRoll extends ContentProvider {

        /**
         * In-memory database created in onCreate; its files table holds one row per inserted item.
         */
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each registration starts
            // from an empty table.
            mDatabase = SQLiteDatabase.create(null);
            // Column names follow MediaStore.Files.FileColumns, so projections and selections the
            // app builds from those constants work on this table.
            mDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                    + "_display_name TEXT, mime_type TEXT, _size INTEGER, media_type INTEGER, bucket_id INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (isItem(uri)) {
                selection = "_id = ?";
                selectionArgs = new String[] { Long.toString(ContentUris.parseId(uri)) };
            }
            return mDatabase.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // MIME type of the single item, or null for a collection URI or an unknown id.
            return column(uri, "mime_type");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values of any URI go into files, and the new row id is appended to the URI to
            // form the item URI.
            return ContentUris.withAppendedId(uri, mDatabase.insert("files", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the row's _data path read-only, whatever mode is asked for.
            String path = column(uri, "_data");
            if (path == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        private String column(Uri uri, String column) {
            try (Cursor cursor = query(uri, new String[] { column }, null, null, null)) {
                // Collection URIs give null here even when the query finds rows.
                return isItem(uri) && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        private static boolean isItem(Uri uri) {
            // The whole last segment has to be digits: "file" is a collection and "3" an item.
            return uri.getLastPathSegment().matches("\\d+");
        }
    }
}
