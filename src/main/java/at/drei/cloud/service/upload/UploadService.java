/*
 * Runs file uploads as a started service that cannot be bound. Each incoming command runs on its
 * own new thread. An upload command turns the ClipData URIs into one UploadTask per file and
 * stores them as a batch keyed by batch id in a concurrent map. The tasks run one at a time on a
 * single-thread executor. Task callbacks update the shared notification through UploadNotifier,
 * send broadcasts limited to this package, and remove finished or failed work from the map.
 * Whenever a callback or a handled command finds the map empty, the service leaves the foreground
 * and calls stopSelf with the newest handled start id. A static counter of active batches backs
 * isRunning.
 */
package at.drei.cloud.service.upload;

import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.EncryptionHelper;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.download.ThumbnailService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadService extends Service implements UploadTask.Callback {
    public static final String ACTION_UPLOAD = "at.drei.cloud.action.UPLOAD";
    public static final String ACTION_CANCEL = "at.drei.cloud.action.CANCEL";

    public static final String EVENT_CREATED = "at.drei.cloud.event.UPLOAD_CREATED";
    public static final String EVENT_STARTED = "at.drei.cloud.event.UPLOAD_STARTED";
    public static final String EVENT_PROGRESS = "at.drei.cloud.event.UPLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "at.drei.cloud.event.UPLOAD_FINISHED";
    public static final String EVENT_CANCELED = "at.drei.cloud.event.UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "at.drei.cloud.event.UPLOAD_FAILED";

    /**
     * Extra keys of the broadcast intents sent back to the app. EXTRA_UPLOAD_BATCH_ID is also read
     * from incoming command intents.
     */
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_UPLOAD_BATCH_ID = "UPLOAD_BATCH_ID";
    public static final String EXTRA_UPLOAD_NUMBER = "UPLOAD_POS";
    public static final String EXTRA_UPLOAD_TOTAL = "UPLOAD_TOTAL";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";

    /**
     * Extra keys read from incoming upload command intents.
     */
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_CLASSIFICATION = "FILE_CLASSIFICATION";
    public static final String EXTRA_IS_TAKE_PHOTO_UPLOAD = "IS_PHOTO_UPLOAD";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = UploadService.class.getSimpleName();
    /**
     * Number of batches currently queued or running. It goes up by one when a batch is stored and
     * down by one when that batch leaves the map through cancel, completion or failure. Writes go
     * through the class lock in changeUploadCount, and reads through isRunning.
     */
    private static volatile int sUploadCount = 0;

    private DreiCloudApplication mApplication;
    private NodeDataDao mNodeDao;
    /**
     * Maps each batch id to the tasks of that batch that have not finished yet. It is accessed
     * from the command threads and from the executor thread, hence the ConcurrentHashMap. Each
     * task list is locked on itself while it is copied or has tasks removed.
     */
    private Map<Integer, List<UploadTask>> mUploadBatches;
    private UploadTaskExecutor mUploadExecutor;
    private EncryptionHelper mEncryptionHelper;
    private UploadNotifier mNotifier;
    // Start id of the command being dispatched, and of the newest command that has been handled.
    // stopSelf(int) ignores an id older than the newest command.
    private int mStartId;
    private int mHandledStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "STATE: onCreate");

        mApplication = (DreiCloudApplication) getApplication();
        mEncryptionHelper = mApplication.getEncryptionHelper();
        mNodeDao = mApplication.getDatabase().nodeDataDao();
        mUploadBatches = new ConcurrentHashMap<>();
        // Runs one upload at a time; the rest wait in its queue.
        mUploadExecutor = UploadTaskExecutor.create();
        mNotifier = new UploadNotifier(mApplication);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(LOG_TAG, "STATE: onDestroy");
        // shutdown stops new submissions but still lets tasks already submitted run.
        mUploadExecutor.shutdown();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action == null) {
            // This exception is thrown on the main thread before any worker thread starts.
            throw new IllegalStateException("Action missing!");
        }
        Log.v(LOG_TAG, String.format("New intent: action='%s'", action));

        // Batch id 0 is the default. For ACTION_CANCEL it selects cancelAllUploads instead of a
        // single batch.
        int batchId = intent.getIntExtra(EXTRA_UPLOAD_BATCH_ID, 0);
        long parentId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
        int classification = intent.getIntExtra(EXTRA_CLASSIFICATION, 1);
        boolean isTakePhotoUpload = intent.getBooleanExtra(EXTRA_IS_TAKE_PHOTO_UPLOAD, false);
        List<Uri> uris = getUrisFromIntent(intent);

        // handleAction copies this into a local before starting its thread, because the next
        // command overwrites the field.
        mStartId = startId;
        handleAction(action, batchId, parentId, uris, classification, isTakePhotoUpload);

        // If the process is killed, the system does not recreate the service to redeliver queued
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * onStartCommand runs on the main thread, so the node lookup and the cancellation work run on
     * a fresh thread for each command. An unknown action throws on that thread, before
     * onCommandHandled is reached.
     */
    private void handleAction(final String action, final int batchId, final long parentId,
                              final List<Uri> uris, final int classification,
                              final boolean isTakePhotoUpload) {
        final int startId = mStartId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case ACTION_UPLOAD:
                        startUpload(batchId, parentId, uris, classification, isTakePhotoUpload);
                        break;
                    case ACTION_CANCEL:
                        if (batchId != 0) {
                            cancelBatchUpload(batchId);
                        } else {
                            cancelAllUploads();
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported action '" +
                                action + "'!");
                }
                // Runs after the action, so a command that leaves no batch stops the service.
                // Examples are a missing parent, an empty URI list or a cancel.
                onCommandHandled(startId);
            }
        }).start();
    }

    /**
     * A missing parent ends the command with no notification or broadcast. The encryption status
     * only blocks uploads into an encrypted parent, and then one EVENT_FAILED with zero ids and a
     * null file name is sent.
     */
    private void startUpload(int batchId, long parentId, List<Uri> uris, int classification,
                             boolean isTakePhotoUpload) {
        // Fetch node
        final NodeData parent = mNodeDao.getNode(parentId);

        // NULL if node doesn't exist
        if (parent == null) {
            return;
        }

        // Check if files need to be encrypted and encryption is setup
        final DreiCloudResponseCode encryptionStatus = mEncryptionHelper.checkEncryptionSetup();

        if (parent.isEncrypted() && !encryptionStatus.isSuccess()) {
            // No encryption setup
            mNotifier.notifyFailed(null, encryptionStatus);
            sendBroadcast(EVENT_FAILED, 0, 0, 0, 0, null,
                    encryptionStatus);
            return;
        }

        // An intent without URIs gives no batch.
        if (uris.isEmpty()) {
            return;
        }

        // Create upload tasks
        List<UploadTask> tasks = new ArrayList<>();

        // Positions are 1-based out of uris.size(). Example: three URIs give tasks 1 of 3, 2 of 3
        // and 3 of 3, each with its own upload id from the application states.
        for (int i = 0; i < uris.size(); i++) {
            // Get upload id
            int uploadId = mApplication.getStates().getUploadId();

            // Create task
            UploadTask task = new UploadTask(mApplication, this, uploadId, batchId, i + 1,
                    uris.size(), parentId, uris.get(i), classification,
                    isTakePhotoUpload);
            tasks.add(task);
        }

        // Add tasks to queue
        synchronized (this) {
            if (mUploadBatches.size() == 0) {
                startServiceInForeground();
            }
            mUploadBatches.put(batchId, tasks);
        }
        changeUploadCount(1);
        // Tasks are queued only after their batch is in the map, so their callbacks can find and
        // remove it.
        for (UploadTask task : tasks) {
            mUploadExecutor.enqueue(task);
        }
    }

    private void cancelAllUploads() {
        // Iterating a ConcurrentHashMap key set while cancelBatchUpload removes entries does not
        // throw ConcurrentModificationException.
        for (Integer batchId : mUploadBatches.keySet()) {
            cancelBatchUpload(batchId);
        }
    }

    private void cancelBatchUpload(int batchId) {
        // Remove batch from upload tasks
        List<UploadTask> tasks = mUploadBatches.remove(batchId);
        if (tasks != null) {
            cancelUploads(tasks);
            changeUploadCount(-1);
        }
    }

    private void cancelUploads(List<UploadTask> tasks) {
        List<UploadTask> snapshot;
        synchronized (tasks) {
            // The copy is taken under the list lock because onTaskFinished removes tasks from the
            // same list on the executor thread.
            snapshot = new ArrayList<>(tasks);
        }
        for (UploadTask task : snapshot) {
            cancelUpload(task);
        }
    }

    private void cancelUpload(UploadTask task) {
        // Drop the task from the queue, or cancel it if it is already running
        if (!mUploadExecutor.dequeue(task)) {
            task.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(int uploadId, int batchId, int pos, int total, Uri uri, String fileName) {
        Log.d(LOG_TAG, String.format("Created upload %d/%d (%d of %d) (Filename: %s).", batchId,
                uploadId, pos, total, fileName));

        sendBroadcast(EVENT_CREATED, uploadId, batchId, pos, total, fileName, 0L, 0L);
    }

    @Override
    public void onTaskStarted(int uploadId, int batchId, int pos, int total, Uri uri, String fileName,
                              long bytesTotal) {
        Log.d(LOG_TAG, String.format("Started upload %d/%d (%d of %d) (Filename: %s).", batchId,
                uploadId, pos, total, fileName));

        // The bar starts at 0 with no cancel button. The first onTaskRunning adds the button.
        mNotifier.notifyStarted(fileName);

        sendBroadcast(EVENT_STARTED, uploadId, batchId, pos, total, fileName, 0L, bytesTotal);
    }

    @Override
    public void onTaskRunning(int uploadId, int batchId, int pos, int total, Uri uri, String fileName,
                              long bytesSend, long bytesTotal) {
        final int batch = batchId;
        final String name = fileName;
        final long sendBytes = bytesSend;
        final long totalBytes = bytesTotal;

        mNotifier.notifyProgress(batch, name, sendBytes, totalBytes);

        sendBroadcast(EVENT_PROGRESS, uploadId, batchId, pos, total, fileName, bytesSend,
                bytesTotal);
    }

    @Override
    public void onTaskFinished(int uploadId, int batchId, int pos, int total, Uri uri, String fileName,
                               long nodeId, long bytesTotal, boolean isTakePhotoUpload) {
        Log.d(LOG_TAG, String.format("Finished upload %d/%d (%d of %d) (Filename: %s).", batchId,
                uploadId, pos, total, fileName));

        // bytesTotal over bytesTotal shows the bar as full, and a zero total shows 100 as well.
        mNotifier.notifyProgress(batchId, fileName, bytesTotal, bytesTotal);

        sendBroadcast(EVENT_PROGRESS, uploadId, batchId, pos, total, fileName, bytesTotal,
                bytesTotal);

        // The finished task is found by its upload id and removed, so the list holds only
        // unfinished tasks.
        List<UploadTask> batch = mUploadBatches.get(batchId);

        // Remove task from batch
        if (batch != null) {
            synchronized (batch) {
                for (Iterator<UploadTask> iterator = batch.iterator(); iterator.hasNext();) {
                    UploadTask task = iterator.next();

                    if (task.getUploadId() == uploadId) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        // If batch empty, completely remove it
        if (batch != null && batch.isEmpty() && mUploadBatches.remove(batchId) != null) {
            changeUploadCount(-1);
        }

        // Delete file if it was a photo taken directly in the app
        if (isTakePhotoUpload) {
            deleteTakePhotoFile(uri);
        }

        createThumbnail(nodeId, uri);

        // The final notification appears only when no batch remains, and it uses the pos and total
        // of the last finished task to pick its text.
        if (mUploadBatches.size() == 0) {
            mNotifier.notifyFinished(pos, total, fileName);
        }

        sendBroadcast(EVENT_FINISHED, uploadId, batchId, pos, total, fileName, bytesTotal,
                bytesTotal);

        // stopSelf(mHandledStartId) is ignored while a newer command has arrived but has not yet
        // run onCommandHandled.
        synchronized (this) {
            if (mUploadBatches.size() == 0) {
                stopServiceInForeground();

                // Stop service
                stopSelf(mHandledStartId);
            }
        }
    }

    @Override
    public void onTaskCanceled(int uploadId, int batchId, int pos, int total, Uri uri, String fileName) {
        Log.d(LOG_TAG, String.format("Canceled upload %d/%d (%d of %d) (Filename: %s).", batchId,
                uploadId, pos, total, fileName));

        // A canceled batch was already removed by cancelBatchUpload, so this only checks whether
        // anything else is left.
        if (mUploadBatches.size() == 0) {
            mNotifier.notifyCanceled(pos, total, fileName);
        }

        sendBroadcast(EVENT_CANCELED, uploadId, batchId, pos, total, fileName);

        synchronized (this) {
            if (mUploadBatches.size() == 0) {
                stopServiceInForeground();

                // Stop service
                stopSelf(mHandledStartId);
            }
        }
    }

    @Override
    public void onTaskFailed(int uploadId, int batchId, int pos, int total, Uri uri, String fileName,
                             DreiCloudResponseCode errorCode) {
        Log.d(LOG_TAG, String.format("Failed upload %d/%d (%d of %d) (Filename: %s).", batchId,
                uploadId, pos, total, fileName));

        // Cancel all uploads when one fails
        List<UploadTask> tasks = mUploadBatches.remove(batchId);

        if (tasks != null) {
            for (UploadTask t : tasks) {
                mUploadExecutor.dequeue(t);
            }
            changeUploadCount(-1);
        }

        // This is posted even if other batches are still uploading, and it replaces the progress
        // notification until their next update.
        mNotifier.notifyFailed(fileName, errorCode);

        sendBroadcast(EVENT_FAILED, uploadId, batchId, pos, total, fileName, errorCode);

        synchronized (this) {
            if (mUploadBatches.size() == 0) {
                stopServiceInForeground();

                // Stop service
                stopSelf(mHandledStartId);
            }
        }
    }

    /**
     * The service only enters the foreground on API 24 and later, using notification id 1 so later
     * notify calls update the same notification.
     */
    private void startServiceInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(LOG_TAG, "Moving upload service to foreground ...");
            startForeground(UploadNotifier.getNotificationId(), mNotifier.getUploadNotification());
        }
    }

    private void stopServiceInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(LOG_TAG, "Removing upload service from foreground ...");
            // DETACH keeps the last posted finish, cancel or failure notification on screen after
            // the service leaves the foreground.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }

    private void sendBroadcast(final String what, final int uploadId, final int batchId, final int pos,
                               final int total, final String fileName) {
        Intent intent = new Intent(what);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, batchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, pos);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, total);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendBroadcast(final String what, final int uploadId, final int batchId, final int pos,
                               final int total, final String fileName, final long bytesSend,
                               final long bytesTotal) {
        Intent intent = new Intent(what);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, batchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, pos);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, total);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendBroadcast(final String what, final int uploadId, final int batchId, final int pos,
                               final int total, final String fileName, final DreiCloudResponseCode errorCode) {
        Intent intent = new Intent(what);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, batchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, pos);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, total);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // Only the numeric code is sent, so receivers have to map the number back to a response
        // code.
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Hands the uploaded source URI and the new node id to ThumbnailService.
     */
    private void createThumbnail(final long nodeId, final Uri uri) {
        // Thumbnails are only created while the app is in foreground
        if (!mApplication.isInForeground()) {
            return;
        }

        Intent intent = new Intent(this, ThumbnailService.class);
        intent.setAction("at.drei.cloud.action.CREATE_FROM_URI");
        intent.putExtra("NODE_ID", nodeId);
        intent.setData(uri);
        startService(intent);
    }

    private void deleteTakePhotoFile(final Uri photoFileUri) {
        String fileName = photoFileUri.getLastPathSegment();
        // Photos taken in the app are looked up by the last segment of their URI inside the app's
        // files/uploads directory. A failed delete is not logged.
        File tempDir = new File(getFilesDir().getAbsolutePath() + "/uploads");
        File temp = new File(tempDir, fileName);

        if (temp.delete()) {
            Log.d(LOG_TAG, String.format("Successfully deleted temporary '%s'", photoFileUri));
        }
    }

    /**
     * URIs are read only from ClipData. An intent without clip data yields an empty list, and
     * startUpload then creates no batch.
     */
    private static ArrayList<Uri> getUrisFromIntent(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();

        if (intent != null && intent.getClipData() != null) {
            ClipData clip = intent.getClipData();

            // Load all uris from clip data into list
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                uris.add(item.getUri());
            }
        }

        return uris;
    }

    /**
     * Command threads can finish out of order, so the max keeps the newest id. Example: if command
     * 4 finishes before command 3, the field stays 4 and stopSelf(4) stops the service only when 4
     * is the latest start id.
     */
    private synchronized void onCommandHandled(int startId) {
        mHandledStartId = Math.max(mHandledStartId, startId);
        if (mUploadBatches.size() == 0) {
            stopServiceInForeground();
            stopSelf(mHandledStartId);
        }
    }

    /**
     * This takes the class lock, which is separate from the instance lock used for starting and
     * stopping.
     */
    private static synchronized void changeUploadCount(int delta) {
        sUploadCount += delta;
    }

    /**
     * Static, so other components can check for active uploads without binding. The flag is true
     * while at least one batch is counted.
     */
    public static boolean isRunning() {
        return sUploadCount > 0;
    }

    /**
     * A pool with a fixed single thread. It keeps its own reference to the queue so dequeue can
     * take a task out before it runs.
     */
    private static class UploadTaskExecutor extends ThreadPoolExecutor {
        private final LinkedBlockingDeque<Runnable> mQueue;

        private UploadTaskExecutor(LinkedBlockingDeque<Runnable> queue) {
            super(1, 1, 1, TimeUnit.SECONDS, queue);
            mQueue = queue;
        }

        public void enqueue(UploadTask task) {
            // The task goes straight to an idle worker, or otherwise waits at the end of the
            // unbounded queue. After shutdown, execute rejects it.
            execute(task);
        }

        public boolean dequeue(UploadTask task) {
            return mQueue.remove(task);
        }

        public static UploadTaskExecutor create() {
            LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
            return new UploadTaskExecutor(queue);
        }
    }
}
