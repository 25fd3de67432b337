/*
 * Runs file downloads as a started Android service: each intent's action is handled on a new
 * thread. That thread checks the download record in the database. It then either reports a cached
 * file, copies the cached file to a target URI, or builds a task and queues it on a one-thread
 * executor, so downloads run one after another. Tracked tasks sit in a concurrent map that both
 * the intent threads and the task callbacks use. The callbacks keep a static count, post
 * notifications and send package-scoped events that DownloadServiceAdapter turns into listener
 * calls. When the app goes to the background with tasks tracked, the service moves to the
 * foreground; it stops itself once the map is empty.
 */
package at.drei.cloud.service.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.EncryptionHelper;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements LifecycleObserver, DownloadTask.Callback {
    private final static String LOG_TAG = DownloadService.class.getSimpleName();

    public static final String EVENT_CREATED = "at.drei.cloud.event.DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "at.drei.cloud.event.DOWNLOAD_STARTED";
    public static final String EVENT_PROGRESS = "at.drei.cloud.event.DOWNLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "at.drei.cloud.event.DOWNLOAD_FINISHED";
    public static final String EVENT_CANCELED = "at.drei.cloud.event.DOWNLOAD_CANCELED";
    public static final String EVENT_FAILED = "at.drei.cloud.event.DOWNLOAD_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_BYTES_READ = "BYTES_READ";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    public static final String ACTION_DOWNLOAD = "at.drei.cloud.action.DOWNLOAD";
    public static final String ACTION_DOWNLOAD_EXTERNAL = "at.drei.cloud.action.DOWNLOAD_EXTERNAL";
    public static final String ACTION_CANCEL = "at.drei.cloud.action.CANCEL";

    /**
     * Counts tasks that have been created and not yet finished, canceled or failed. It is static
     * so isRunning can be asked without a service instance, and it changes only through the
     * synchronized addToDownloadCount.
     */
    private static volatile int sDownloadCount = 0;

    /**
     * Set when the app is backgrounded with tasks tracked or when an external download starts;
     * task callbacks post notifications only while it is true. Once set, it stays true for the
     * rest of this instance's life.
     */
    private boolean mShowNotifications = false;
    /**
     * True after startServiceInForeground ran, so stopServiceInForeground leaves the foreground
     * only once per switch.
     */
    private boolean mSwitchedToBackground = false;
    /**
     * Start id of the latest intent; it is overwritten by each new intent.
     */
    private int mStartId;

    private DreiCloudApplication mApplication;
    private EncryptionHelper mEncryptionHelper;
    private NodeDataDao mNodeDao;
    private DownloadDataDao mDownloadDao;
    private DownloadNotifier mNotifier;

    /**
     * Internal downloads are keyed by node id and external ones by the negated node id, so a node
     * can have one of each; read and changed from the per-intent threads and the task callbacks.
     */
    private Map<Long, DownloadTask> mDownloadTasks;
    private DownloadTaskExecutor mDownloadExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "STATE: onCreate");

        mApplication = (DreiCloudApplication) getApplication();

        mEncryptionHelper = mApplication.getEncryptionHelper();

        DreiCloudDatabase database = mApplication.getDatabase();
        mNodeDao = database.nodeDataDao();
        mDownloadDao = database.downloadDataDao();

        // Concurrent because the intent threads and the worker thread's callbacks read and change
        // the map at the same time.
        mDownloadTasks = new ConcurrentHashMap<>();
        mDownloadExecutor = DownloadTaskExecutor.create();
        // Lets the single worker thread end after one idle second, so an idle service holds no
        // thread; the pool starts a new one on the next enqueue.
        mDownloadExecutor.allowCoreThreadTimeOut(true);

        mNotifier = new DownloadNotifier(mApplication);

        // Observe app lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(LOG_TAG, "STATE: onDestroy");
        // The process lifecycle outlives this service, so the observer must be removed or
        // onAppBackgrounded would still reach a destroyed instance.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * Fires when the whole app leaves the foreground. Notifications are turned on only if some
     * task is still tracked at that moment; downloads started later show none unless the flag was
     * set earlier.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        if (mDownloadTasks.size() > 0) {
            // Download active; move service to the foreground
            mShowNotifications = true;
            startServiceInForeground();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // A missing action throws on the main thread before any work is done.
        if (action == null) throw new IllegalStateException("Action missing!");

        Log.v(LOG_TAG, String.format("New intent: action='%s'", action));

        // A missing node id reads as 0, which ACTION_CANCEL treats as "cancel everything".
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final Uri uri = intent.getData();

        mStartId = startId;
        handleAction(action, nodeId, uri);

        // Not sticky: if the process is killed, the service is not recreated to redeliver intents,
        // so interrupted downloads are not resumed from here.
        return START_NOT_STICKY;
    }

    private void handleAction(
            final String action, final long nodeId, final Uri targetFileUri) {

        // Copied now because the next intent overwrites mStartId. stopSelf(startId) then stops the
        // service only if no newer intent has arrived since this one.
        final int startId = mStartId;
        // Handle the action off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case ACTION_DOWNLOAD:
                        // A cached file (status 5) wins: its record gets a fresh timestamp and
                        // EVENT_FINISHED is sent without a task. Otherwise a record with status 1
                        // to 3 counts as already running and nothing is queued.
                        if (checkIsFileInCache(nodeId)) {
                            // Update downloads cache timestamp
                            notifyNodeIsInCache(nodeId);
                        } else if (!checkIsFileDownloading(nodeId)) {
                            startDownload(nodeId);
                        }
                        break;
                    case ACTION_DOWNLOAD_EXTERNAL:
                        // No check for downloading here
                        if (checkIsFileInCache(nodeId)) {
                            // A cached file is copied straight to the target URI on this thread.
                            // Otherwise an external task downloads into the URI, even while an
                            // internal download of the same node runs.
                            copyNodeFromCache(nodeId, targetFileUri);
                        } else {
                            startDownloadExternal(nodeId, targetFileUri);
                        }
                        break;
                    case ACTION_CANCEL:
                        // Node id 0, as when the extra is missing, cancels every tracked task.
                        if (nodeId != 0) {
                            cancelDownload(nodeId);
                        } else {
                            cancelAllDownloads();
                        }
                        break;
                    default:
                        // Thrown on this background thread, so it reaches the thread's
                        // uncaught-exception handler instead of the caller; on Android that ends
                        // the process by default.
                        throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
                }

                if (mDownloadTasks.isEmpty()) {
                    // Nothing tracked; stop unless a later intent has arrived
                    stopSelf(startId);
                }
            }
        }).start();
    }

    private void notifyNodeIsInCache(long id) {
        // Stored in seconds since the epoch.
        mDownloadDao.updateDownloadCreatedAt(id, System.currentTimeMillis() / 1000L);
        sendBroadcast(EVENT_FINISHED, id);
    }

    /**
     * Synchronized, like startDownloadExternal, so two intent threads cannot both pass the map
     * check and queue the same node twice.
     */
    private synchronized void startDownload(long id) {
        DownloadTask task = mDownloadTasks.get(id);
        // Only an internal task counts as a duplicate; an external task of the same node is kept
        // under its own key.
        if (task != null && task instanceof FileDownloadTask) {
            // Already downloading
            return;
        }

        NodeData node = mNodeDao.getNode(id);
        // An unknown node queues nothing and sends no event, so a listener hears nothing back.
        if (node == null) return;

        if (!isEncryptionConfigured(node)) {
            // Cannot download an encrypted file without setup completed
            return;
        }

        int downloadId = mApplication.getStates().getDownloadId();

        task = new FileDownloadTask(mApplication, this, downloadId, id, buildNodeName(node));

        // The task is put in the map before it is enqueued, so a cancel or a callback from the
        // worker already finds it under its node id.
        mDownloadTasks.put(id, task);
        mDownloadExecutor.enqueue(task);
    }

    private void copyNodeFromCache(final long id, Uri uri) {
        NodeData node = mNodeDao.getNode(id);
        if (node == null) return;

        String name = FileUtils.buildName(node.getType(), node.getName(), node.getExtension());

        // Cached file in the local download directory
        String downloadPath = mApplication.getFilesDir().getAbsolutePath() + "/downloads";
        // The cached copy is named by the node id alone; for example, node 42 is read from the
        // app's files directory at downloads/42.
        File cacheFile = new File(downloadPath, Long.toString(id));

        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(cacheFile);
            outputStream = mApplication.getContentResolver().openOutputStream(uri);

            FileUtils.copy(inputStream, outputStream);

            // This path adds no task and sends no broadcast. It always posts a notification,
            // whatever mShowNotifications holds.
            mNotifier.notifyFinished(name);
        } catch (IOException e) {
            // Copying from the local download directory to the target failed
            DreiCloudResponseCode errorCode = DreiCloudResponseCode.FS_FILE_WRITE_FAILED;

            Log.e(LOG_TAG, String.format("Copying node '%d' failed with '%d'!", id, errorCode.getNumber()));

            // Notify user of error
            mNotifier.notifyFailed(name, errorCode);
        } finally {
            // Closed in finally so each stream that was opened is released even when the copy
            // fails.
            StreamUtils.closeStream(outputStream);
            StreamUtils.closeStream(inputStream);
        }
    }

    private synchronized void startDownloadExternal(long nodeId, Uri targetFileUri) {
        // External tasks are keyed by the negated id; for example, node 42 goes under -42, beside
        // an internal task under 42.
        DownloadTask task = mDownloadTasks.get(-nodeId);
        if (task != null && task instanceof FileDownloadExternalTask) {
            // Already downloading (external)
            return;
        }

        NodeData node = mNodeDao.getNode(nodeId);
        if (node == null) return;

        if (!isEncryptionConfigured(node)) {
            // Cannot download an encrypted file without setup completed
            return;
        }

        // Always show notifications for external downloads
        mShowNotifications = true;

        int downloadId = mApplication.getStates().getDownloadId();

        task = new FileDownloadExternalTask(
                mApplication, this, downloadId, nodeId, buildNodeName(node), targetFileUri);

        mDownloadTasks.put(-nodeId, task);
        mDownloadExecutor.enqueue(task);
    }

    /**
     * Returns false only for an encrypted node while the setup check fails. In that case it has
     * already sent EVENT_FAILED with the check's code, so callers just return. The setup is
     * checked for plain nodes too, but the result is ignored for them.
     */
    private boolean isEncryptionConfigured(NodeData node) {
        DreiCloudResponseCode checkResult = mEncryptionHelper.checkEncryptionSetup();

        if (node.isEncrypted() && !checkResult.isSuccess()) {
            sendBroadcast(EVENT_FAILED, node.getId(), checkResult);

            return false;
        }

        return true;
    }

    private void cancelDownload(long nodeId) {
        // Removes both the internal (nodeId) and the external (-nodeId) task before cancelling.
        // Because the entries are already gone, onTaskCanceled has nothing to remove.
        DownloadTask task = mDownloadTasks.remove(nodeId);
        if (task != null) {
            cancelDownload(task);
        }
        task = mDownloadTasks.remove(-nodeId);
        if (task != null) {
            cancelDownload(task);
        }
    }

    private void cancelAllDownloads() {
        // Iterating a ConcurrentHashMap key set while removing does not throw. A task added during
        // the loop may or may not be canceled.
        for (Long nodeId : mDownloadTasks.keySet()) {
            DownloadTask task = mDownloadTasks.remove(nodeId);
            if (task != null) {
                cancelDownload(task);
            }
        }
    }

    /**
     * A task still waiting in the queue is removed and never runs, so cancelTask (no thread yet)
     * reports its cancel at once; once the worker has taken it, cancelTask interrupts it.
     */
    private void cancelDownload(DownloadTask task) {
        mDownloadExecutor.dequeue(task);
        task.cancelTask();
    }

    @Override
    public void onTaskCreated(long nodeId, String name) {
        // The count goes up here, at creation, and goes down in the finished, canceled and failed
        // callbacks.
        addToDownloadCount(1);

        sendBroadcast(EVENT_CREATED, nodeId);
    }

    @Override
    public void onTaskStarted(long nodeId, String name, long bytesTotal) {
        if (mShowNotifications) {
            mNotifier.notifyStarted(name);
        }

        // The started event reports 0 bytes read, along with the total size.
        sendBroadcast(EVENT_STARTED, nodeId, 0, bytesTotal);
    }

    @Override
    public void onTaskRunning(long nodeId, String name, long bytesRead, long bytesTotal) {
        if (mShowNotifications) {
            mNotifier.notifyProgress(nodeId, name, bytesRead, bytesTotal);
        }

        sendBroadcast(EVENT_PROGRESS, nodeId, bytesRead, bytesTotal);
    }

    @Override
    public void onTaskFinished(long nodeId, String name, long bytesTotal) {
        // Drops only the entry whose task runs on this thread; see removeTask.
        removeTask(nodeId);

        addToDownloadCount(-1);

        if (mShowNotifications) {
            mNotifier.notifyFinished(name);
        }

        sendBroadcast(EVENT_FINISHED, nodeId);

        // Checked after the removal, so the last task to finish ends the service. Unlike
        // stopSelf(startId), stopSelf() stops it even if newer start requests exist.
        if (mDownloadTasks.size() == 0) {
            // No downloads left; leave the foreground
            stopServiceInForeground();
            // No tasks running; stop service
            stopSelf();
        }
    }

    @Override
    public void onTaskCanceled(long nodeId, String name) {
        // No removeTask here, because both cancel paths take the task out of the map before
        // calling cancelTask.
        addToDownloadCount(-1);

        if (mShowNotifications) {
            mNotifier.notifyCanceled(name);
        }

        sendBroadcast(EVENT_CANCELED, nodeId);

        if (mDownloadTasks.size() == 0) {
            // No downloads left; leave the foreground
            stopServiceInForeground();
            // No tasks running; stop service
            stopSelf();
        }
    }

    @Override
    public void onTaskFailed(long nodeId, String name, DreiCloudResponseCode errorCode) {
        removeTask(nodeId);

        addToDownloadCount(-1);

        if (mShowNotifications) {
            mNotifier.notifyFailed(name, errorCode);
        }

        sendBroadcast(EVENT_FAILED, nodeId, errorCode);

        if (mDownloadTasks.size() == 0) {
            // No downloads left; leave the foreground
            stopServiceInForeground();
            // No tasks running; stop service
            stopSelf();
        }
    }

    /**
     * Finished and failed tasks report on their own thread, which tells a node's internal task
     * from its external one.
     */
    private void removeTask(long nodeId) {
        // For node 7, both keys 7 and -7 are tried. An entry is removed only if its task's thread
        // is the current one, so a different task under the other key stays.
        for (long key : new long[] {nodeId, -nodeId}) {
            DownloadTask task = mDownloadTasks.get(key);
            if (task != null && task.getThread() == Thread.currentThread()) {
                mDownloadTasks.remove(key);
            }
        }
    }

    private boolean checkIsFileInCache(long id) {
        DownloadData data = mDownloadDao.getDownload(id);

        // A missing record is treated as status 0.
        int status = data != null ? data.getStatus() : 0;
        // Only status 5 leaves this true. Statuses 0 to 3 fall through to "not in cache", and 4 or
        // any other value counts as an invalid cache entry.
        boolean isFinished = true;

        switch (status) {
            case 0:
                // Not in cache
            case 1:
                // Download is running
            case 2:
                // Download is running
            case 3:
                // Download is running
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", id));
                isFinished = false;
                break;
            case 5:
                // Available in cache
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", id));
                break;
            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", id));
                isFinished = false;
                break;
        }

        return isFinished;
    }

    private boolean checkIsFileDownloading(long id) {
        DownloadData data = mDownloadDao.getDownload(id);

        // Only statuses 1, 2 and 3 count as running; a missing record (0), status 5 or any other
        // value does not.
        int status = data != null ? data.getStatus() : 0;
        boolean isProcessing = true;

        switch (status) {
            default:
                Log.d(LOG_TAG, String.format("Download for node '%d' not running.", id));
                isProcessing = false;
                break;
            case 1:
            case 2:
            case 3:
                Log.d(LOG_TAG, String.format("Download for node '%d' already running.", id));
                break;
        }

        return isProcessing;
    }

    private void startServiceInForeground() {
        // Below API 24 only the flag below is set, and the service is not put in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(LOG_TAG, "Moving download service to foreground ...");
            startForeground(
                    DownloadNotifier.getNotificationId(),
                    mNotifier.getDownloadNotification());
        }

        mSwitchedToBackground = true;
    }

    private void stopServiceInForeground() {
        // Returns at once when the service is not in the foreground, so callbacks may call this
        // whenever the map empties.
        if (!mSwitchedToBackground) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(LOG_TAG, "Removing download service from foreground ...");
            // DETACH keeps the last notification on screen after the service leaves the
            // foreground.
            stopForeground(Service.STOP_FOREGROUND_DETACH);
        }

        mSwitchedToBackground = false;
    }

    private void sendBroadcast(String event, long nodeId) {
        Intent message = new Intent(event);
        message.putExtra(EXTRA_NODE_ID, nodeId);

        // Restricts delivery to receivers in this app's own package.
        message.setPackage(getPackageName());
        sendBroadcast(message);
    }

    private void sendBroadcast(String event, long nodeId, long bytesRead, long bytesTotal) {
        Intent message = new Intent(event);
        message.putExtra(EXTRA_NODE_ID, nodeId);
        message.putExtra(EXTRA_BYTES_READ, bytesRead);
        message.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);

        message.setPackage(getPackageName());
        sendBroadcast(message);
    }

    private void sendBroadcast(String event, long nodeId, DreiCloudResponseCode errorCode) {
        Intent message = new Intent(event);
        message.putExtra(EXTRA_NODE_ID, nodeId);
        // The error code travels as its number; the adapter maps it back with getErrorCode.
        message.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());

        message.setPackage(getPackageName());
        sendBroadcast(message);
    }

    /**
     * Appends ".ext" only when an extension is present; for example, "report" and "pdf" give
     * "report.pdf", and a null extension keeps the bare name.
     */
    private static String buildNodeName(NodeData node) {
        String name = node.getName();

        String extension = node.getExtension();
        if (extension != null) name = name + "." + extension;

        return name;
    }

    /**
     * True while any task has been created and not yet ended; it reads the volatile counter
     * without locking.
     */
    public static boolean isRunning() {
        return sDownloadCount > 0;
    }

    /**
     * Synchronized because += on a volatile field is not atomic, and callbacks and intent threads
     * can update the count at once.
     */
    private static synchronized void addToDownloadCount(int delta) {
        sDownloadCount += delta;
    }

    // ----- INTERNAL -----

    private static class DownloadTaskExecutor extends ThreadPoolExecutor {
        /**
         * Kept so dequeue can pull a waiting task back out of the pool's own queue.
         */
        private final LinkedBlockingDeque<Runnable> mQueue;

        private DownloadTaskExecutor(LinkedBlockingDeque<Runnable> queue) {
            // NOTE: Using a single thread to ensure tasks will be executed
            //       one after another
            super(1, 1, 1, TimeUnit.SECONDS, queue);

            mQueue = queue;
        }

        public void enqueue(DownloadTask task) {
            execute(task);
        }

        public boolean dequeue(DownloadTask task) {
            // Returns false when the task is no longer in the queue, for example because the
            // worker has already taken it.
            return mQueue.remove(task);
        }

        public static DownloadTaskExecutor create() {
            // Unbounded, so execute never rejects a task for lack of room; with one thread, each
            // task waits until the worker is free.
            LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();

            return new DownloadTaskExecutor(queue);
        }
    }
}
