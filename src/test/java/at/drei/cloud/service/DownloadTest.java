/*
 * Drives the app's directory screen under Robolectric against a test server to check downloads:
 * tapping a file opens it with a viewer, the More sheet opens it through a chooser or saves it to
 * a picked document, FilesProvider serves downloaded files to other apps, failures show an error
 * dialog, and cancelling from the download dialog or the progress notification stops downloads.
 * Each test creates a room and files through an admin client, then openRoom signs in and enters
 * the room, and tap and more click list rows found by node id. Started activities are read from
 * the activity's shadow record, and download progress from the app's database and the download
 * notification. GatedStream holds back the writes of a saved document so a download can be caught
 * while it runs.
 */
package at.drei.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import at.drei.cloud.AppDriver;
import at.drei.cloud.R;
import at.drei.cloud.ServerTestCase;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.provider.FilesProvider;
import at.drei.cloud.service.download.DownloadNotifier;
import at.drei.cloud.service.download.DownloadService;
import at.drei.cloud.ui.directory.DownloadDialogFragment;
import at.drei.cloud.ui.directory.DirectoryActivity;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.DeleteNodesRequest;
import com.pelladex.sdk.model.FileUploadRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Files of a room downloaded to open them, to open them with a chosen app and to save
 * them to a document, and cancelling transfers.
 */
public class DownloadTest extends ServerTestCase {

    @Test
    public void tapFileDownloadsAndOpensIt() throws Exception {
        long roomId = createRoom("Docs");
        long fileId = upload(roomId, "readme.txt", "read me");
        // Registers a viewer and the chooser so the open intent resolves to an activity.
        installViewer();
        DirectoryActivity activity = openRoom(roomId);

        tap(activity, fileId);

        // The view intent points at the FilesProvider URI downloads/<id>, and the content is
        // expected at filesDir/downloads/<id>.
        Intent view = waitForStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://at.drei.cloud.files/downloads/" + fileId, view.getDataString());
        assertEquals("text/plain", view.getType());
        assertEquals("read me", read(new File(AppDriver.app().getFilesDir(), "downloads/" + fileId)));
    }

    @Test
    public void openWithShowsChooser() throws Exception {
        long roomId = createRoom("Docs");
        long fileId = upload(roomId, "report.pdf", "%PDF");
        installViewer();
        DirectoryActivity activity = openRoom(roomId);

        // Taps the row's more icon, then the Open with entry of the sheet.
        more(activity, fileId, R.id.container_open_with);

        Intent chooser = waitForStartedActivity(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual view intent in EXTRA_INTENT, with the type the app gave
        // report.pdf.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://at.drei.cloud.files/downloads/" + fileId, view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void saveToDeviceWritesDocument() throws Exception {
        long roomId = createRoom("Docs");
        long fileId = upload(roomId, "notes.txt", "saved notes");
        DirectoryActivity activity = openRoom(roomId);

        more(activity, fileId, R.id.container_save_to);

        // Save to starts ACTION_CREATE_DOCUMENT for a result, titled with the file name and typed
        // text/plain.
        ShadowActivity.IntentForResult create = waitForStartedActivityForResult(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("notes.txt", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", create.intent.getType());
        Uri document = Uri.parse("content://test.documents/document/7");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whoever opens the document URI for writing, so
        // the app's writes land in saved.
        shadowOf(AppDriver.app().getContentResolver()).registerOutputStream(document, saved);
        // Delivers the picker's result with the document URI, as if the user had chosen it.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));

        // The save counts as finished once the notification shows the completion text for
        // notes.txt.
        AppDriver.waitFor(() -> notificationText().equals(
                activity.getString(R.string.notify_download_text_complete, "notes.txt")));
        assertEquals("saved notes", new String(saved.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void viewerReadsOpenedFileThroughFilesProvider() throws Exception {
        long roomId = createRoom("Docs");
        long fileId = upload(roomId, "readme.txt", "read me");
        installViewer();
        installFilesProvider();
        // Maps txt to text/plain in the shadow MimeTypeMap for the getType check below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        DirectoryActivity activity = openRoom(roomId);
        tap(activity, fileId);
        // The URI the view intent carries is the one the viewer app would read.
        Uri uri = waitForStartedActivity(activity).getData();

        // What the viewer app asks the provider (from a binder thread, not the app's main thread).
        ContentResolver resolver = AppDriver.app().getContentResolver();
        AppDriver.inBackground(() -> {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("readme.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // Size 7 is the byte count of "read me".
                assertEquals(7, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            assertEquals("text/plain", resolver.getType(uri));
            try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                // The 16-byte buffer is larger than the 7-byte file, so one read returns it whole
                // and its count bounds the string.
                byte[] bytes = new byte[16];
                assertEquals("read me", new String(bytes, 0, in.read(bytes), StandardCharsets.UTF_8));
            }

            // A node that was never downloaded.
            Uri unknown = Uri.parse("content://at.drei.cloud.files/downloads/" + (fileId + 100));
            // For a node without a download the provider gives an empty cursor, a null type and a
            // FileNotFoundException.
            try (Cursor cursor = resolver.query(unknown, null, null, null, null)) {
                assertEquals(0, cursor.getCount());
            }
            assertNull(resolver.getType(unknown));
            try {
                resolver.openFileDescriptor(unknown, "r");
                fail();
            } catch (FileNotFoundException expected) {
            }
            return null;
        });
    }

    @Test
    public void downloadErrorsShowDialog() throws Exception {
        long roomId = createRoom("Docs");
        long unknownTypeId = upload(roomId, "data.xyz", "data");
        long goneId = upload(roomId, "gone.txt", "gone");
        DirectoryActivity activity = openRoom(roomId);

        // No app can show the type.
        tap(activity, unknownTypeId);
        // Waits for the error fragment to appear; errorMessage reads its "message" argument.
        AppDriver.waitFor(() -> errorMessage(activity) != null);
        assertEquals(activity.getString(R.string.message_e_unknown_file), errorMessage(activity));
        // The record of this file is left at status 5, unlike the deleted file below.
        assertEquals(5, downloadStatus(unknownTypeId));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_fragment")).dismiss();
        // The dismissed dialog has to be gone before the next tap, or the next wait would see the
        // old message.
        AppDriver.waitFor(() -> errorMessage(activity) == null);

        // The file was deleted on the server after the listing.
        admin().nodes().deleteNodes(new DeleteNodesRequest.Builder(Collections.singletonList(goneId)).build());
        tap(activity, goneId);
        AppDriver.waitFor(() -> errorMessage(activity) != null);
        assertEquals(activity.getString(R.string.E405), errorMessage(activity));
        assertEquals(6, downloadStatus(goneId));
        // No download dialog stays open after the failure.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("download_fragment"));
    }

    @Test
    public void cancelDownloadsFromDialogAndNotification() throws Exception {
        long roomId = createRoom("Docs");
        // 8 << 20 is 8,388,608 'x' characters, which as ASCII are the same number of bytes; the
        // gated save keeps this large download running while the test cancels it.
        long bigId = upload(roomId, "big.bin", new String(new char[8 << 20]).replace('\0', 'x'));
        long smallId = upload(roomId, "small.txt", "small");
        DirectoryActivity activity = openRoom(roomId);
        // Registered before any cancel so every cancel broadcast is recorded.
        List<Long> canceled = canceledDownloads();

        // Saving the big file runs in the download queue.
        GatedStream saved = saveToGatedDocument(activity, bigId, "big.bin");

        // The small file waits behind it; the dialog's cancel ends its download.
        tap(activity, smallId);
        // The small file's record reaches status 1 while the big save holds the queue; its dialog
        // is then open.
        AppDriver.waitFor(() -> downloadStatus(smallId) == 1);
        DownloadDialogFragment dialog = (DownloadDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("download_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling from the dialog moves the small file's record to status 4.
        AppDriver.waitFor(() -> downloadStatus(smallId) == 4);

        // The progress notification of the big file offers cancel, which stops the download.
        AppDriver.waitFor(() -> {
            // Each poll lets one more write through so the big download keeps progressing until
            // its notification carries actions.
            saved.let(1);
            return notification().actions != null;
        });
        // Fires the PendingIntent of the notification's first action, the cancel.
        notification().actions[0].actionIntent.send();
        AppDriver.waitFor(() -> canceled.contains(bigId));
        assertEquals(activity.getString(R.string.notify_download_text_canceled, "big.bin"), notificationText());
        // Releases many permits so any write still blocked can finish; half of Integer.MAX_VALUE
        // leaves room for permits released earlier, since Semaphore throws once the count
        // overflows.
        saved.let(Integer.MAX_VALUE / 2);
        // A stored size below 8 << 20 shows the download stopped before the whole file was
        // written.
        assertTrue(saved.size() < 8 << 20);
        // With both downloads cancelled, the download service has stopped itself.
        assertTrue(shadowOf(AppDriver.service(DownloadService.class.getName())).isStoppedBySelf());
        // Each cancelled download is reported once.
        assertEquals(Arrays.asList(smallId, bigId), canceled);
    }

    @Test
    public void cancelReachesSaveAndOpenOfSameFile() throws Exception {
        long roomId = createRoom("Docs");
        long bigId = upload(roomId, "big.bin", new String(new char[8 << 20]).replace('\0', 'x'));
        DirectoryActivity activity = openRoom(roomId);
        List<Long> canceled = canceledDownloads();

        // The file is tapped to open it while it is being saved.
        GatedStream saved = saveToGatedDocument(activity, bigId, "big.bin");
        // Tapping the file being saved starts a second download of the same node, which waits at
        // status 1.
        tap(activity, bigId);
        AppDriver.waitFor(() -> downloadStatus(bigId) == 1);

        // The notification's cancel ends both downloads of the file.
        AppDriver.waitFor(() -> {
            saved.let(1);
            return notification().actions != null;
        });
        notification().actions[0].actionIntent.send();
        // One cancel reaches both downloads, so two broadcasts arrive, each carrying the same node
        // id.
        AppDriver.waitFor(() -> canceled.size() == 2);
        assertEquals(Arrays.asList(bigId, bigId), canceled);
        saved.let(Integer.MAX_VALUE / 2);
        assertTrue(saved.size() < 8 << 20);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Registers the app's FilesProvider as Android does for a provider of the app's own package:
     * attached to the application object (Robolectric would attach it to the base context).
     */
    private static void installFilesProvider() {
        // Resolves the provider entry for the authority declared in the package.
        ProviderInfo info = AppDriver.app().getPackageManager().resolveContentProvider("at.drei.cloud.files", 0);
        FilesProvider provider = new FilesProvider();
        provider.attachInfo(AppDriver.app(), info);
        // Registers the provider for its authority with the shadow resolver, so queries on that
        // authority reach this instance.
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }

    private static String errorMessage(DirectoryActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("error_fragment");
        return fragment != null ? fragment.getArguments().getString("message") : null;
    }

    private static Notification notification() {
        // The download notifier's single notification, or null when none is posted.
        return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DownloadNotifier.getNotificationId());
    }

    private static String notificationText() {
        Notification notification = notification();
        // Gives "" when nothing is posted, so the text comparisons in waitFor keep polling instead
        // of failing.
        return notification != null ? String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)) : "";
    }

    private static int downloadStatus(long nodeId) throws Exception {
        // Reads the record on a background thread; 0 stands for no record.
        DownloadData data = AppDriver.inBackground(() -> AppDriver.app().getDatabase().downloadDataDao().getDownload(nodeId));
        return data != null ? data.getStatus() : 0;
    }

    private long createRoom(String name) throws Exception {
        return admin().nodes().createRoom(new CreateRoomRequest.Builder(name).build()).getId();
    }

    private long upload(long parentId, String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The byte length passed with the stream is the UTF-8 byte count, not the character count.
        return admin().nodes().uploadFile("setup", new FileUploadRequest.Builder(parentId, name).build(),
                new ByteArrayInputStream(bytes), bytes.length, null).getId();
    }

    /** A viewer for every content URI, and the system's chooser. */
    private static void installViewer() throws Exception {
        // The viewer accepts ACTION_VIEW with the default category for any type on content URIs.
        ComponentName viewer = new ComponentName("test.viewer", "test.viewer.View");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        view.addDataType("*/*");
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(viewer, view);

        // Registers the system chooser as well, so an ACTION_CHOOSER intent also resolves.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(chooser, choose);
    }

    /** Signs in, waits for the room in the list and taps it. */
    private DirectoryActivity openRoom(long roomId) throws Exception {
        DirectoryActivity activity = openDirectory().get();
        // The account data the app fetches after the login, as a user's first taps would find it.
        AppDriver.waitFor(() -> AppDriver.app().getUserData() != null);
        // Waits until the room's row shows in the list before tapping it.
        AppDriver.waitFor(() -> position(activity, roomId) >= 0);
        // Keeps the current list so the wait below can tell when a new directory view has replaced
        // it.
        AbsListView list = nodeList(activity);
        tap(activity, roomId);
        // Opening the room replaces the directory fragment, which is done once a different list
        // view exists.
        AppDriver.waitFor(() -> nodeList(activity) != null && nodeList(activity) != list);
        // Forgets the start of this screen, which the login left in the record of started activities.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // next
        }
        return activity;
    }

    private static void tap(DirectoryActivity activity, long nodeId) throws Exception {
        // Waits for the row first, since the listing loads asynchronously.
        AppDriver.waitFor(() -> position(activity, nodeId) >= 0);
        AbsListView list = nodeList(activity);
        int position = position(activity, nodeId);
        // Clicks with a fresh row view, its position and the node id as item id, as a real tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, nodeId);
    }

    /** Taps the more icon of the node's row and then the entry of the sheet. */
    private static void more(DirectoryActivity activity, long nodeId, int entryId) throws Exception {
        AppDriver.waitFor(() -> position(activity, nodeId) >= 0);
        AbsListView list = nodeList(activity);
        // Builds the row's view through the adapter and clicks its more icon, which shows the
        // sheet tagged "more_fragment".
        list.getAdapter().getView(position(activity, nodeId), null, list).findViewById(R.id.icon_more).performClick();
        AppDriver.waitFor(() -> sheet(activity, "more_fragment") != null);
        sheet(activity, "more_fragment").findViewById(entryId).performClick();
    }

    /** The list or grid shown by the current directory fragment. */
    private static AbsListView nodeList(DirectoryActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("directory_fragment");
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        // The fragment holds both a list and a grid; the visible one is used.
        AbsListView list = fragment.getView().findViewById(R.id.list);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) fragment.getView().findViewById(R.id.grid);
    }

    private static int position(DirectoryActivity activity, long nodeId) {
        AbsListView list = nodeList(activity);
        // Gives -1 when there is no list yet or no adapter item has the node id as its item id.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == nodeId) {
                return i;
            }
        }
        return -1;
    }

    private static View sheet(DirectoryActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null until the fragment exists and has created its view.
        return fragment != null ? fragment.getView() : null;
    }

    private static Intent waitForStartedActivity(DirectoryActivity activity) throws Exception {
        return waitForStartedActivityForResult(activity).intent;
    }

    private static ShadowActivity.IntentForResult waitForStartedActivityForResult(DirectoryActivity activity)
            throws Exception {
        // Peeking leaves the record intact; the get below then takes the activity out, so each
        // start is returned once.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Records the node ids of the cancel broadcasts. */
    private static List<Long> canceledDownloads() {
        List<Long> canceled = new ArrayList<>();
        AppDriver.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each cancel broadcast adds its NODE_ID extra, or 0 when the extra is absent.
                canceled.add(intent.getLongExtra("NODE_ID", 0));
            }
        }, new IntentFilter(DownloadService.EVENT_CANCELED));
        return canceled;
    }

    /** Saves the node through the More sheet to a document that takes each write only when the
     * test lets it through, and waits until the download's progress is shown. */
    private static GatedStream saveToGatedDocument(DirectoryActivity activity, long nodeId, String name)
            throws Exception {
        more(activity, nodeId, R.id.container_save_to);
        ShadowActivity.IntentForResult create = waitForStartedActivityForResult(activity);
        // The document URI includes the node id, so saves of different nodes get different URIs.
        Uri document = Uri.parse("content://test.documents/document/" + nodeId);
        GatedStream saved = new GatedStream();
        shadowOf(AppDriver.app().getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The progress text for the name shows the download is running and writing through the
        // gate.
        AppDriver.waitFor(() -> notificationText().equals(
                activity.getString(R.string.notify_download_text_progress, name)));
        return saved;
    }

    /** A document whose writes wait until the test lets them through (or the writer is interrupted). */
    private static class GatedStream extends ByteArrayOutputStream {
        /**
         * Starts with no permits, so the first write blocks until let is called.
         */
        private final Semaphore mPermits = new Semaphore(0);

        void let(int writes) {
            mPermits.release(writes);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            try {
                // Each write takes one permit; when interrupted, the flag is restored and the
                // write goes ahead so a cancelled writer isn't left blocked.
                mPermits.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.write(bytes, offset, length);
        }
    }

    private static String read(File file) throws Exception {
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
