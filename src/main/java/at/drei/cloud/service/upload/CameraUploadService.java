package at.drei.cloud.service.upload;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.DbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A {@link JobService} that handles asynchronous camera upload requests in
 * a new worker thread.
 */
public class CameraUploadService extends JobService {

    /** Tag for log outputs. */
    private static final String LOG_TAG = CameraUploadService.class.getSimpleName();

    /** Path for the default camera image directory. */
    public static final String CAMERA_DIRECTORY_PATH = "/DCIM/Camera";

    /** Extra object used to define if existing items should be uploaded. */
    public static final String EXTRA_UPLOAD_EXISTING = "UPLOAD_EXISTING";

    /** Intent action used to cancel the camera upload. */
    public static final String ACTION_CANCEL = "at.drei.cloud.action.CANCEL";

    /** Intent action used to reset the camera upload. */
    public static final String ACTION_RESET = "at.drei.cloud.action.RESET";

    /** Is true if the camera upload is currently running. */
    private static volatile boolean sIsRunning = false;

    /** The parameters given to the running job. */
    private JobParameters mJobParameters;

    /** Our application global state instance. */
    private DreiCloudApplication mApplication;

    /** Camera uploader progress notifier. */
    private CameraUploadNotifier mNotifier;

    /** Worker thread for the camera upload. */
    private WorkerThread mWorkerThread;

    /**
     * If the application is not a DreiCloudApplication, mNotifier also stays null. Every entry
     * point checks mApplication before doing anything.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference of our application instance
        mApplication = getDreiCloudApplication();
        if (mApplication == null) return;

        // Create camera uploader progress notifier
        mNotifier = new CameraUploadNotifier(mApplication);
    }

    /**
     * Get application instance.
     *
     * @return The DreiCloudApplication instance.
     */
    private DreiCloudApplication getDreiCloudApplication() {
        Application application = getApplication();
        if (application instanceof DreiCloudApplication) {
            return (DreiCloudApplication) application;
        }
        return null;
    }

    /**
     * Reached through startService intents, not through the job scheduler. START_NOT_STICKY means
     * the system will not restart the service with a null intent, but an intent without an action
     * throws.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mApplication == null) {
            Log.d(LOG_TAG, "Could not get application context! Aborting ...");
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        switch (action) {
            case ACTION_RESET:
                // When the extra is true, the stored id becomes 0 and every existing camera item
                // is uploaded. Otherwise, everything already on the device is marked as uploaded.
                resetUpload(intent.getBooleanExtra(EXTRA_UPLOAD_EXISTING, false));
                break;
            case ACTION_CANCEL:
                stopUpload();
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported action '" + action + "'!");
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (mApplication == null) {
            Log.d(LOG_TAG, "Could not get application context! Aborting camera upload start ...");
            return false;
        }

        // Start camera upload
        boolean processing;
        synchronized (this) {
            processing = startUpload();
            // The parameters are kept only when a worker started. The new worker takes them over
            // and passes them to jobFinished, so they must belong to the job it serves.
            if (processing) {
                mJobParameters = params;
            }
        }

        // True keeps the job active until jobFinished is called. False ends it at once.
        return processing;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (mApplication == null) {
            Log.d(LOG_TAG, "Could not get application context! Aborting camera upload stop ...");
            return false;
        }

        // Stop camera upload
        stopUpload();

        // Returning false asks for no retry; the interrupted worker reports the cancellation
        // itself.
        return false;
    }

    private void resetUpload(boolean allItems) {
        // For allItems, null is passed but never used, because getLastPhotoVideoId is only
        // evaluated when allItems is false.
        ArrayList<String> cameraDirectories = allItems ?
                null : getCameraDirectoryPaths();

        // Reset upload by storing the id of the last saved photo / video
        int lastId = allItems ? 0 : getLastPhotoVideoId(cameraDirectories);
        mApplication.getStates().setLastCameraUploadId(lastId);
    }

    /**
     * Only the missing-permission case notifies the user; the other skips are silent or only
     * logged. The running-worker check comes last, so settings, login and network are checked
     * again even while an upload is in progress.
     */
    private boolean startUpload() {
        // Check if camera upload is enabled
        if (!mApplication.getSettings().isCameraUploadEnabled()) {
            return false;
        }
        // Check if the user is logged in
        if (!mApplication.isLoggedIn()) {
            Log.d(LOG_TAG, "Skipping camera upload. (User is not logged in.)");
            return false;
        }
        // Check if camera upload via cellular is enabled
        if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE &&
                !mApplication.getSettings().isCameraUploadMobile()) {
            Log.d(LOG_TAG, "Skipping camera upload. (Upload via mobile network is not enabled.)");
            return false;
        }
        // Check that we have read permission for external storage
        if (!mApplication.hasReadExternalStoragePermission()) {
            mNotifier.notifyFailed(null, DreiCloudResponseCode.PERMISSION_NO_READ_EXTERNAL);
            Log.d(LOG_TAG, "Abort camera upload. (App has no storage permission.)");
            return false;
        }
        // Check if we have a valid worker thread that is running
        if (mWorkerThread != null && mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Skipping camera upload. (Upload is already running.)");
            return false;
        }

        Log.d(LOG_TAG, "Starting camera upload.");

        // Start a worker thread
        mWorkerThread = new WorkerThread();
        mWorkerThread.start();

        return true;
    }

    private void stopUpload() {
        // Check that we have a valid worker thread that is running
        if (mWorkerThread != null && mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Stopping camera upload.");

            // Interrupt our worker thread
            mWorkerThread.interrupt();
            // Dropping the reference lets a later startUpload start a new worker before the
            // interrupted one has exited.
            mWorkerThread = null;
        }
    }

    /**
     * Called before an upload task is started.
     */
    private void onUploadStarted() {
        // Only set once there is at least one item, so the flag stays false when a run finds
        // nothing to upload.
        sIsRunning = true;
        mNotifier.notifyStarted();
    }

    /**
     * Called when an upload task reports progress.
     *
     * @param filename Current upload file name.
     * @param bytesDone Bytes done for current task.
     * @param bytesTotal Total bytes for current task.
     */
    private void onUploadProgress(String filename, long bytesDone, long bytesTotal) {
        mNotifier.notifyProgress(filename, bytesDone, bytesTotal);
    }

    /**
     * Called after all upload tasks have successfully finished.
     */
    private void onUploadFinished() {
        // The finish callbacks run on the worker thread and end the job without asking for a
        // reschedule.
        sIsRunning = false;
        mNotifier.notifyFinished();
        jobFinished(((WorkerThread) Thread.currentThread()).mParams, false);
    }

    /**
     * Called when the upload process was canceled.
     */
    private void onUploadCanceled() {
        sIsRunning = false;
        mNotifier.notifyCanceled();
        jobFinished(((WorkerThread) Thread.currentThread()).mParams, false);
    }

    /**
     * Called when an upload task has failed.
     * @param filename Current upload file name.
     * @param errorCode Error code of upload task.
     */
    private void onUploadFailed(String filename, DreiCloudResponseCode errorCode) {
        sIsRunning = false;
        mNotifier.notifyFailed(filename, errorCode);
        jobFinished(((WorkerThread) Thread.currentThread()).mParams, false);
    }

    /**
     * Helper method to manually start the camera upload.
     *
     * @param context Context for the job scheduling.
     */
    public static void start(Context context) {
        // Get a reference to the system job scheduler service
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Create a component name for this service
        ComponentName name = new ComponentName("at.drei.cloud",
                CameraUploadService.class.getName());

        // Set up job parameters
        int networkType = JobInfo.NETWORK_TYPE_ANY;
        // Id 2 keeps this one-time job apart from the periodic loop job with id 1. Scheduling the
        // same id again replaces a pending job. Equal latency and deadline run it about 3 seconds
        // after scheduling, on any network.
        JobInfo job = new JobInfo.Builder(2, name)
                .setMinimumLatency(3000)
                .setOverrideDeadline(3 * 1000)
                .setRequiredNetworkType(networkType)
                .build();

        // Schedule one-time job
        scheduler.schedule(job);
        Log.d(LOG_TAG, "Camera upload job was scheduled.");
    }

    /**
     * Helper method to restart the manual camera upload.
     *
     * @param context Context for the job scheduling.
     */
    public static void restart(Context context) {
        // Get a reference to the system job scheduler service
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Check if camera upload job is already scheduled
        JobInfo jobInfo = null;
        // Restarting only applies while a manual job with id 2 is still pending; otherwise nothing
        // is scheduled.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == 2) {
                jobInfo = job;
                break;
            }
        }
        if (jobInfo == null) {
            return;
        }

        // Reschedule camera upload job
        cancel(context);
        start(context);
    }

    /**
     * Helper method to manually cancel the camera upload.
     *
     * @param context Context for the job scheduling.
     */
    public static void cancel(Context context) {
        // Get a reference to the system job scheduler service
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Cancel camera upload job (it is scheduled)
        scheduler.cancel(2);
        Log.d(LOG_TAG, "Camera upload job was unscheduled.");
    }

    /**
     * Helper method to get the correct directory path for the camera images.
     *
     * @return Found DCIM/Camera directory.
     */
    private static ArrayList<String> getCameraDirectoryPaths() {
        // Appends "/DCIM/Camera" to each storage root, for example "/storage/emulated/0" becomes
        // "/storage/emulated/0/DCIM/Camera". Only existing, readable directories are kept, so the
        // list may be empty.
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> storageDirectories = getStorageDirectoryPaths();

        // Check common camera directory paths
        for (String directory : storageDirectories) {
            String path = directory + CameraUploadService.CAMERA_DIRECTORY_PATH;
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                result.add(path);
            }
        }

        return result;
    }

    /**
     * Helper method to get all external storage directory paths.
     *
     * @return Storage directory paths that can be read from.
     */
    private static ArrayList<String> getStorageDirectoryPaths() {
        // The set removes duplicate canonical paths between the two sources; the returned order is
        // not defined.
        HashSet<String> result = new HashSet<>();

        // Check default external storage
        try {
            String storagePath = Environment.getExternalStorageDirectory().getCanonicalPath();
            result.add(storagePath);
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "Could not read default external storage directory.");
        }

        // Check linux storage directories
        try {
            File storageDirectory = new File("/storage");
            // listFiles returns null when /storage cannot be listed. The NullPointerException that
            // follows is caught below and only logged.
            for (File directory : storageDirectory.listFiles()) {
                if (directory.canRead()) {
                    String directoryPath = directory.getCanonicalPath();
                    // Emulated entries are skipped; the primary storage is added by the block
                    // above.
                    if (!directoryPath.startsWith("/storage/emulated")) {
                        result.add(directoryPath);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "Could not read additional external storage directories.");
        }

        return new ArrayList<>(result);
    }

    /**
     * Helper method to get the id of the last saved photo / video.
     * This method is used to reset the camera upload.
     *
     * @return Id of the last camera image or video.
     */
    private int getLastPhotoVideoId(ArrayList<String> cameraDirectories) {
        Uri imageUri = MediaStore.Files.getContentUri("external");

        // Define the selection of the query
        String[] projection = {
                MediaStore.Files.FileColumns._ID
        };
        String selection = MediaStore.Files.FileColumns.BUCKET_ID +
                " IN (" +
                DbUtils.toSelectionString(getBucketIds(cameraDirectories)) +
                ")" +
                " AND " +
                MediaStore.Files.FileColumns.MEDIA_TYPE +
                " IN (";

        // Append item selection
        String items = mApplication.getSettings().getCameraUploadItems();
        // Any value other than "photos" includes videos as well.
        if (items.equals("photos")) {
            selection += DbUtils.toSelectionString(
                    new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE });
        }
        else {
            selection += DbUtils.toSelectionString(
                    new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO });
        }
        selection += ")";

        // Descending order puts the newest id first, and only the first row is read.
        String sortOrder = MediaStore.Files.FileColumns._ID + " DESC";

        // Query saved images
        Cursor cursor = getContentResolver().query(imageUri, projection, selection, null, sortOrder);

        // Get id from query result
        int itemId = 0;
        if (cursor != null && cursor.moveToNext()) {
            itemId = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();

        return itemId;
    }

    /**
     * MediaStore derives BUCKET_ID from the hash code of the lowercased directory path. These ids
     * must be computed the same way to match the camera directories.
     */
    private static String[] getBucketIds(ArrayList<String> directories) {
        // Get bucket ids for all camera directories
        String[] bucketIds = new String[directories.size()];
        for (int i = 0; i < directories.size(); i++) {
            String bucket = directories.get(i).toLowerCase();
            bucketIds[i] = String.valueOf(bucket.hashCode());
        }
        return bucketIds;
    }

    /**
     * @return {@code true} if this service is running, {@code false} otherwise.
     */
    public static boolean isRunning() {
        // Static, so it reflects the last started or ended run of any service instance.
        return sIsRunning;
    }

    /**
     * Worker thread used for asynchronously uploading camera items with the upload task.
     */
    private class WorkerThread extends Thread implements UploadTask.Callback {

        /* Used to signalize that the upload was canceled. */
        private volatile boolean mIsCancelled = false;

        /* Parameters of the job that started this worker. */
        private JobParameters mParams;

        /* Used to signalize why the upload failed. */
        private DreiCloudResponseCode mErrorCode;

        /**
         * Process the camera upload task.
         */
        @Override
        public void run() {
            // Take over the parameters of the job that started this worker
            synchronized (CameraUploadService.this) {
                mParams = mJobParameters;
            }

            // Get camera directories on device storage
            ArrayList<String> cameraDirectories = getCameraDirectoryPaths();

            // Log all camera directories that are valid
            for (String directory : cameraDirectories) {
                Log.d(LOG_TAG, String.format("Using camera directory '%s'", directory));
            }

            // Get item from above directories that has not already been uploaded
            UploadItem uploadItem = getNextUploadItem(cameraDirectories);

            // Check if we have items to upload
            if (uploadItem == null) {
                // When nothing is new, the run ends without onUploadStarted or any notification.
                Log.d(LOG_TAG, "No photos/videos have been taken. Nothing to upload.");
                jobFinished(mParams, false);
                return;
            }

            // Send on-start event to listeners
            onUploadStarted();

            // Get camera upload folder from settings
            long folderId = mApplication.getSettings().getCameraUploadFolderId();

            // Loop until we do not have items to upload anymore
            while (uploadItem != null) {
                // Check if the upload was interrupted
                if (isInterrupted()) {
                    // Interruption is checked between items. An interrupt during an upload is
                    // caught at the join below.
                    onUploadCanceled();
                    return;
                }

                // Cancel the process when connection changed to mobile
                if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE &&
                        !mApplication.getSettings().isCameraUploadMobile()) {
                    // The network type is checked again before every item, so a switch to mobile
                    // data stops the run after the current item.
                    onUploadCanceled();
                    return;
                }

                // Create upload task
                UploadTask task = new UploadTask(mApplication, this, 0, 0,
                        1, 1, folderId, uploadItem.uri, 1, false);

                // Start task in a new thread and wait for it to finish
                Thread taskThread = new Thread(task);
                // The task runs on its own thread so that interrupting this worker breaks the join
                // and the task can be cancelled.
                taskThread.start();
                try {
                    taskThread.join();
                } catch (InterruptedException e) {
                    // Set before cancelling so that late progress callbacks from the task thread
                    // do not bring back the notification that onUploadCanceled removes.
                    mIsCancelled = true;
                    Log.d(LOG_TAG, "Canceling camera upload of '" + uploadItem.uri + "'.");
                    task.cancelTask();
                    onUploadCanceled();
                    return;
                }

                // Check if there was an error uploading the item
                if (mErrorCode != null) {
                    // The stored id is not advanced on failure, so the next run tries the same
                    // item again.
                    onUploadFailed(uploadItem.name, mErrorCode);
                    return;
                }

                // Store the current item as the last upload
                mApplication.getStates().setLastCameraUploadId(uploadItem.id);

                // Get the next item to upload
                uploadItem = getNextUploadItem(cameraDirectories);
            }

            // Send on-finished event to listeners
            onUploadFinished();
        }

        /**
         * Get next item to upload that has not been uploaded until now.
         * @param cameraDirectories Paths of directories to upload from.
         * @return The {@link UploadItem} object that should be uploaded next.
         */
        private UploadItem getNextUploadItem(ArrayList<String> cameraDirectories) {
            // The url to the image table
            Uri imageUri = MediaStore.Files.getContentUri("external");

            // Define the selection of the query
            String[] projection = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.SIZE
            };
            // Selects items newer than the last uploaded id, oldest first, so items are uploaded
            // in id order. For example, after id 120 is stored, the smallest matching id above 120
            // comes next.
            String selection = MediaStore.Files.FileColumns.BUCKET_ID +
                    " IN (" +
                    DbUtils.toSelectionString(getBucketIds(cameraDirectories)) +
                    ")" +
                    " AND " +
                    MediaStore.Files.FileColumns._ID +
                    " > " +
                    mApplication.getStates().getLastCameraUploadId() +
                    " AND " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE +
                    " IN (";

            // Append item selection
            String items = mApplication.getSettings().getCameraUploadItems();
            if (items.equals("photos")) {
                selection += DbUtils.toSelectionString(
                        new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE });
            }
            else {
                selection += DbUtils.toSelectionString(
                        new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO });
            }
            selection += ")";

            String sortOrder = MediaStore.Files.FileColumns._ID + " ASC";

            // Query saved images
            Cursor cursor = getContentResolver().query(imageUri, projection, selection, null, sortOrder);

            UploadItem item = null;
            if (cursor != null && cursor.moveToNext()) {
                item = new UploadItem(
                        cursor.getInt(0),
                        ContentUris.withAppendedId(imageUri, cursor.getInt(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4));
            }
            if (cursor != null) cursor.close();

            return item;
        }

        @Override
        public void onTaskCreated(int taskId, int taskCurrIdx, int taskTotalCount,
                                  int totalCurrIdx, Uri uri, String name) {
        }

        @Override
        public void onTaskStarted(int taskId, int taskCurrIdx, int taskTotalCount,
                                  int totalCurrIdx, Uri uri, String name, long bytesTotal) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' started.");

            // Callbacks arrive on the task thread; after a cancel they must not update the
            // notification.
            if (!mIsCancelled) {
                onUploadProgress(name, 0, bytesTotal);
            }
        }

        @Override
        public void onTaskRunning(int taskId, int taskCurrIdx, int taskTotalCount,
                                  int totalCurrIdx, Uri uri, String name,
                                  long bytesDone, long bytesTotal) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' running. (" +
                    bytesDone + "/" + bytesTotal + ")");

            if (!mIsCancelled) {
                onUploadProgress(name, bytesDone, bytesTotal);
            }
        }

        @Override
        public void onTaskFinished(int taskId, int taskCurrIdx, int taskTotalCount,
                                   int totalCurrIdx, Uri uri, String name,
                                   long bytesDone, long bytesTotal, boolean isNewItem) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' completed.");

            if (!mIsCancelled) {
                // Reporting bytesTotal as done shows 100% for a finished file.
                onUploadProgress(name, bytesTotal, bytesTotal);
            }
        }

        @Override
        public void onTaskCanceled(int taskId, int taskCurrIdx, int taskTotalCount,
                                   int totalCurrIdx, Uri uri, String name) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' canceled.");
        }

        @Override
        public void onTaskFailed(int taskId, int taskCurrIdx, int taskTotalCount,
                                 int totalCurrIdx, Uri uri, String name,
                                 DreiCloudResponseCode errorCode) {
            Log.d(LOG_TAG, "Camera upload for '" + uri + "' failed. (" +
                    errorCode.getNumber() + ")");

            // Written on the task thread and read by the worker after join, which makes the value
            // visible there. It is never reset, because the first failure ends the run.
            mErrorCode = errorCode;
        }

    }

    /**
     * Used to store information about an item that has to be uploaded.
     */
    private static class UploadItem {

        /* Media id for the image. */
        public Integer id;
        /* Media URI for the image. */
        public Uri uri;
        /* Path to the image. */
        public String path;
        /* Name of the image. */
        public String name;
        /* MIME type of the image. */
        public String type;
        /* File size of the image in bytes. */
        public int size;

        /**
         * Creates an upload item.
         */
        public UploadItem(Integer id, Uri uri, String path, String name, String type, int size) {
            this.id = id;
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.type = type;
            this.size = size;
        }

    }

}
