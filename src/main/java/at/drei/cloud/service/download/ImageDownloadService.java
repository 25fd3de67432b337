/*
 * Runs image downloads for cloud nodes in a started Android service. Each download or cancel
 * intent is handled on a new thread, which either reports a node the image download cache already
 * tracks or creates an ImageDownloadTask and runs it on its own thread. Running tasks live in a
 * concurrent map keyed by node id: startDownload fills it, and the task callbacks empty it when a
 * task finishes, is canceled or fails. The callbacks also keep a static count of live tasks behind
 * isRunning. They announce each state change as an app-local broadcast carrying the node id and,
 * for failures, the numeric error code.
 */
package at.drei.cloud.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.EncryptionHelper;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.ImageDownloadData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class ImageDownloadService extends Service implements DownloadTask.Callback {
    private static final String LOG_TAG = ImageDownloadService.class.getSimpleName();

    public static final String ACTION_DOWNLOAD = "at.drei.cloud.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "at.drei.cloud.action.CANCEL";

    public static final String EVENT_CREATED = "at.drei.cloud.event.IMAGE_DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "at.drei.cloud.event.IMAGE_DOWNLOAD_STARTED";
    public static final String EVENT_FINISHED = "at.drei.cloud.event.IMAGE_DOWNLOAD_FINISHED";
    public static final String EVENT_CANCELED = "at.drei.cloud.event.IMAGE_DOWNLOAD_CANCELED";
    public static final String EVENT_FAILED = "at.drei.cloud.event.IMAGE_DOWNLOAD_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Shared by all instances. It is raised in onTaskCreated and lowered in each of the three
     * ending callbacks, so isRunning is true while any created task has not ended. Writes go
     * through the synchronized addToDownloadCount, because += on a volatile alone is not atomic.
     */
    private static volatile int sDownloadCount = 0;

    /**
     * Maps node id to its running task. It is a ConcurrentHashMap because both the action threads
     * and the task callbacks read and change it.
     */
    private Map<Long, ImageDownloadTask> mImageDownloadTasks;

    private DreiCloudApplication mApplication;
    private EncryptionHelper mEncryptionHelper;
    private NodeDataDao mNodeDao;
    private ImageDownloadDataDao mImageDownloadDao;

    @Override
    public IBinder onBind(Intent intent) {
        // this service can only be controlled via actions
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (DreiCloudApplication) getApplication();
        mEncryptionHelper = mApplication.getEncryptionHelper();

        final DreiCloudDatabase db = mApplication.getDatabase();
        mNodeDao = db.nodeDataDao();
        mImageDownloadDao = db.imageDownloadDataDao();

        mImageDownloadTasks = new ConcurrentHashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null action throws below, so every intent sent here must carry ACTION_DOWNLOAD or
        // ACTION_CANCEL.
        final String action = intent.getAction();
        if (action != null) {
            // A missing node id reads as 0, which ACTION_CANCEL takes to mean cancel every
            // download.
            final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

            // Database work runs off the main thread. Each command gets its own thread, so
            // commands may be handled concurrently and in any order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleAction(action, nodeId);
                }
            }).start();
        } else {
            throw new IllegalStateException("Action missing!");
        }
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    private void handleAction(String action, long nodeId) {
        switch (action) {
            case ACTION_DOWNLOAD:
                // first check if there already is a corresponding download data
                if (checkIsFileInCache(nodeId)) {
                    // Statuses 1 to 3 and 5 all end here, so the caller gets EVENT_FINISHED and no
                    // new task is made.
                    notifyNodeIsInCache(nodeId);
                    return;
                }

                // initiate a new download process (task)
                startDownload(nodeId);
                break;

            case ACTION_CANCEL:
                // A node id of 0 cancels all tracked tasks.
                if (nodeId != 0) {
                    cancelDownload(nodeId);
                } else {
                    cancelAllDownloads();
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    private void notifyNodeIsInCache(long nodeId) {
        // as the download data is guaranteed to exist by checkIsFileInCache only the
        // created-at timestamp will be updated

        // second precision
        long now = System.currentTimeMillis() / 1000L;
        // For example, currentTimeMillis 1234567 becomes 1234 seconds. The update relies on the
        // row that checkIsFileInCache just found.
        mImageDownloadDao.updateImageDownloadCreatedAt(nodeId, now);

        sendBroadcast(EVENT_FINISHED, nodeId);
    }

    /**
     * Synchronized so two action threads asking for the same node cannot both pass containsKey
     * before put. The entry is put before the task thread starts, so a repeated request or a
     * cancel sees it at once; the callbacks remove it later.
     */
    private synchronized void startDownload(long nodeId) {
        if (mImageDownloadTasks.containsKey(nodeId)) {
            return; // download is running already
        }

        // get node information from database
        final NodeData node = mNodeDao.getNode(nodeId);
        // For an unknown node nothing is broadcast, so listeners get no event for it.
        if (node == null) {
            return; // node not found
        }

        // make sure that the encryption is set up for encrypted nodes
        DreiCloudResponseCode errorCode = mEncryptionHelper.checkEncryptionSetup();
        // The setup check runs for every node, but only encrypted nodes are stopped by a failed
        // result; unencrypted ones go ahead.
        if (node.isEncrypted() && !errorCode.isSuccess()) {
            // in case of an error notify all listeners and abort
            sendBroadcast(EVENT_FAILED, nodeId, errorCode);
            return;
        }

        int downloadId = mApplication.getStates().getDownloadId();
        String nodeName = buildNodeName(node);

        // The service passes itself as the callback, so the task reports its creation, start,
        // progress and end through the methods below.
        ImageDownloadTask task = new ImageDownloadTask(mApplication, this, downloadId, nodeId, nodeName);
        mImageDownloadTasks.put(nodeId, task);

        new Thread(task).start();
    }

    private void cancelDownload(long nodeId) {
        // Does nothing when the node has no tracked task. Removal from the map is left to
        // onTaskCanceled.
        ImageDownloadTask task = mImageDownloadTasks.get(nodeId);
        if (task != null) {
            task.cancelTask();
        }
    }

    private void cancelAllDownloads() {
        // A ConcurrentHashMap key set iterates weakly consistently, so callbacks removing entries
        // during the loop raise no ConcurrentModificationException.
        for (long nodeId : mImageDownloadTasks.keySet()) {
            cancelDownload(nodeId);
        }
    }

    //
    // DownloadTask.Callback
    //

    @Override
    public void onTaskCreated(long nodeId, String nodeName) {
        // Counts the task as live, paired with the -1 in the three ending callbacks.
        addToDownloadCount(1);
        sendBroadcast(EVENT_CREATED, nodeId);
    }

    @Override
    public void onTaskStarted(long nodeId, String nodeName, long bytesDownloaded) {
        sendBroadcast(EVENT_STARTED, nodeId);
    }

    /**
     * Progress is not broadcast, so receivers only learn of a task's start and end.
     */
    @Override
    public void onTaskRunning(long nodeId, String nodeName, long bytesDownloaded, long bytesTotal) {

    }

    @Override
    public void onTaskFinished(long nodeId, String nodeName, long bytesDownloaded) {
        // Removing the entry lets a later ACTION_DOWNLOAD for the same node start a new task.
        mImageDownloadTasks.remove(nodeId);
        addToDownloadCount(-1);
        sendBroadcast(EVENT_FINISHED, nodeId);
    }

    @Override
    public void onTaskCanceled(long nodeId, String nodeName) {
        mImageDownloadTasks.remove(nodeId);
        addToDownloadCount(-1);
        sendBroadcast(EVENT_CANCELED, nodeId);
    }

    @Override
    public void onTaskFailed(long nodeId, String nodeName, DreiCloudResponseCode errorCode) {
        mImageDownloadTasks.remove(nodeId);
        addToDownloadCount(-1);
        sendBroadcast(EVENT_FAILED, nodeId, errorCode);
    }

    //
    // Helper functions
    //

    private boolean checkIsFileInCache(long nodeId) {
        // A missing record counts as status 0. Statuses 1, 2, 3 and 5 return true and skip the
        // download; 0 and any other value return false, so startDownload runs.
        ImageDownloadData downloadData = mImageDownloadDao.getImageDownload(nodeId);
        int status = (downloadData != null) ? downloadData.getStatus() : 0;
        switch (status) {
            case 1:
            case 2:
            case 3:
                // file is currently being downloaded
                Log.d(LOG_TAG, String.format("Download for node '%d' already running.", nodeId));
                return true;

            case 5:
                // file is ready in cache
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                return true;

            case 0:
                // file is not in cache
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                return false;

            default:
                // cache is in an invalid state --> re-download file
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                return false;
        }
    }

    private void sendBroadcast(String event, long nodeId) {
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_NODE_ID, nodeId);

        // Restricting the intent to this package keeps the broadcast inside the app, where
        // ImageDownloadServiceAdapter receives it by action.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendBroadcast(String event, long nodeId, DreiCloudResponseCode errorCode) {
        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The code is sent as its int number, and the adapter turns it back with
        // DreiCloudResponseCode.getErrorCode.
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Name "photo" with extension "jpg" gives "photo.jpg", and a null extension leaves "photo". An
     * empty extension still adds the dot.
     */
    private static String buildNodeName(NodeData node) {
        String name = node.getName();

        String ext = node.getExtension();
        if (ext != null)
            name += "." + ext;

        return name;
    }

    /**
     * Static, so callers can check it without a service instance.
     */
    public static boolean isRunning() {
        return sDownloadCount > 0;
    }

    private static synchronized void addToDownloadCount(int delta) {
        sDownloadCount += delta;
    }
}
