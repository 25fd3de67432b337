/*
 * Receives upload requests as intents, checks their extras and runs each upload as a
 * DocumentUploadTask on its own thread, with this service as the task's callback. The callbacks
 * log each stage, post a status-bar notification on finish or failure, and broadcast start, finish
 * and failure events carrying the document id. On success, the uploaded file, kept under the app's
 * uploads folder by upload id, is copied into the downloads folder under the new node id and
 * recorded in the download and node tables. The DAOs, the application and the notifier are set in
 * onCreate, which runs before any start command.
 */
package at.drei.cloud.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background service for managing the upload of documents to PELLADEX.
 */
public class DocumentsProviderService extends Service implements DocumentUploadTask.Callback {

    private static final String LOG_TAG = "DocumentsService";

    /**
     * Action to upload a document to a PELLADEX node.
     */
    public static final String ACTION_UPLOAD = "at.drei.cloud.action.UPLOAD_DOC";

    /**
     * Broadcast actions sent from the task callbacks; each carries EXTRA_DOCUMENT_ID, and the
     * failed event also carries EXTRA_ERROR_CODE as the response code's number.
     */
    public static final String EVENT_STARTED = "at.drei.cloud.event.UPLOAD_DOC_STARTED";
    public static final String EVENT_FINISHED = "at.drei.cloud.event.UPLOAD_DOC_FINISHED";
    public static final String EVENT_FAILED = "at.drei.cloud.event.UPLOAD_DOC_FAILED";

    /**
     * Keys read in onStartCommand; upload id and parent node id fall back to -1 when absent, which
     * upload rejects.
     */
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_DOCUMENT_ID = "DOCUMENT_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";

    /**
     * Set once in onCreate and then read from the worker and task threads; getApplication is cast,
     * so the running application must be a DreiCloudApplication.
     */
    private DreiCloudApplication mApplication;
    private NodeDataDao mNodeDao;
    private DownloadDataDao mDownloadDao;

    private DocumentsProviderNotifier mNotifier;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (DreiCloudApplication) getApplication();

        DreiCloudDatabase database = mApplication.getDatabase();
        mNodeDao = database.nodeDataDao();
        mDownloadDao = database.downloadDataDao();

        mNotifier = new DocumentsProviderNotifier(getApplicationContext());
    }

    /**
     * Extras are read on the calling thread, then the action is handled on a new thread so the
     * upload setup does not block it; START_STICKY lets the system restart the service with a null
     * intent, which is ignored above.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if an intent is available
        if(intent == null) {
            // Service is restarted - ignore
            return START_STICKY;
        }

        // Check if intent contains an action
        final String action = intent.getAction();
        // A missing action throws here on the caller's thread, before any worker thread exists.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        final int uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, -1);
        final String documentId = intent.getStringExtra(EXTRA_DOCUMENT_ID);
        final long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, -1);
        final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Handle supported actions
                switch (action) {
                    case ACTION_UPLOAD:
                        upload(uploadId, documentId, parentNodeId, fileName);
                        break;

                    // An unknown action throws inside the worker thread, not back to the caller of
                    // startService.
                    default:
                        throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
                }
            }
        }).start();

        return START_STICKY;
    }

    /**
     * documentId is not checked and may be null; for example an intent without UPLOAD_ID yields
     * -1, so only an error is logged and no task is created.
     */
    private void upload(int uploadId, String documentId, long parentNodeId, String fileName) {
        // Check input
        if (uploadId == -1 || parentNodeId == -1 || fileName == null) {
            Log.e(LOG_TAG, "Invalid upload!");
            return;
        }

        // Create upload task
        Log.d(LOG_TAG, "Creating document upload.");
        // The batch id is read from the application's shared state at this moment and is passed
        // back unchanged in every callback of this task.
        int uploadBatchId = mApplication.getStates().getUploadBatchId();

        // Passing this as the callback routes the task's onTask* notifications to the methods
        // below.
        DocumentUploadTask fileUploadTask = new DocumentUploadTask(
                this,
                mApplication,
                uploadId,
                uploadBatchId,
                parentNodeId,
                documentId,
                fileName,
                1);

        // Start upload task
        Log.d(LOG_TAG, "Starting document upload.");
        (new Thread(fileUploadTask)).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskCreated(
            int uploadId,
            int uploadBatchId,
            String documentId,
            String fileName) {
    }

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, String documentId, String fileName, long bytesTotal) {
        Log.d(LOG_TAG, String.format("Document upload '%s' started.", fileName));

        // Send started event
        Intent eventIntent = new Intent(EVENT_STARTED);
        eventIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        sendBroadcast(eventIntent);
    }

    /**
     * Progress updates are dropped, so listeners only see start, finish and failure.
     */
    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, String documentId, String fileName, long bytesRead, long bytesTotal) {
        // No progress event is sent
    }

    /**
     * The cache copy and database writes run before the notification and broadcast, so a receiver
     * of the finished event can already find the local file and its rows.
     */
    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, String documentId, String fileName, long nodeId, long bytesTotal) {
        Log.d(LOG_TAG, String.format("Document upload '%s' finished.", fileName));

        // Insert into file cache
        insertIntoFileCache(uploadId, nodeId);

        // Show status bar notification
        mNotifier.showUploadSuccess(fileName);

        // Send finished event
        Intent eventIntent = new Intent(EVENT_FINISHED);
        eventIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        sendBroadcast(eventIntent);
    }

    /**
     * A canceled upload is only logged; no notification or event is sent for it.
     */
    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, String documentId, String fileName) {
        Log.d(LOG_TAG, String.format("Document upload '%s' canceled.", fileName));
    }

    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, String documentId, String fileName, DreiCloudResponseCode resultCode) {
        Log.d(LOG_TAG, String.format("Document upload '%s' failed.", fileName));

        // Show status bar notification
        mNotifier.showUploadError(fileName, resultCode);

        // Send failed event
        Intent eventIntent = new Intent(EVENT_FAILED);
        eventIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        eventIntent.putExtra(EXTRA_ERROR_CODE, resultCode.getNumber());
        sendBroadcast(eventIntent);
    }

    /**
     * Copies files/uploads/<uploadId> to files/downloads/<nodeId>, e.g. upload 42 becoming node
     * 1001 gives uploads/42 and downloads/1001. If the source is missing nothing is written; on an
     * IOException the database rows are skipped, because they are written only after the copy loop
     * completes.
     */
    private void insertIntoFileCache(int uploadId, long nodeId) {
        // Get uploads and downloads path
        File uploadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/uploads");
        File downloadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");

        File srcFile = new File(uploadDir, Integer.toString(uploadId));
        File destFile = new File(downloadDir, Long.toString(nodeId));

        // Check file
        if (!srcFile.exists()) {
            Log.e(LOG_TAG, String.format("File IO error at opening file '%d'!", uploadId));
            return;
        }

        // Copy upload file to download cache
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // The size is taken before copying and used for both bytes read and bytes total, so
            // the record shows a complete transfer.
            long fileSize = srcFile.length();
            inputStream = new FileInputStream(srcFile.getAbsolutePath());
            outputStream = new FileOutputStream(destFile.getAbsolutePath());

            int read;
            byte[] bytes = new byte[8192];
            // Only the count returned by each read is written, since the last chunk is usually
            // partial: a 20000-byte file goes out as 8192, 8192 and 3616 bytes.
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

            // Add entry in database
            DownloadData downloadData = new DownloadData();
            downloadData.setId(nodeId);
            // The same status 5 is set on the download entry and, below, on the node, so both
            // tables agree.
            downloadData.setStatus(5);
            // Creation time is stored in whole seconds since the epoch.
            downloadData.setCreatedAt(System.currentTimeMillis() / 1000L);
            downloadData.setBytesRead(fileSize);
            downloadData.setBytesTotal(fileSize);

            // Insert data to database
            mDownloadDao.insert(downloadData);

            // Update node download status
            mNodeDao.updateNodeDownloadStatus(nodeId, 5);

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at reading image from uri '%d'! (Exception message: %s)", uploadId, e.getMessage()));

        } finally {
            // Both streams are closed whether the copy succeeded or threw.
            StreamUtils.closeStream(outputStream);
            StreamUtils.closeStream(inputStream);
        }
    }
}
