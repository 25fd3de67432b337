/*
 * Clears locally stored files on request, choosing the work by the intent's action. Cache deletion
 * walks the downloads and images directories, whose entries are named by node id, and skips any
 * entry with an active download record. It deletes the file first and only then resets the
 * matching database rows, and after both directories it broadcasts to this package. Thumbnail
 * deletion resets each node's thumbnail status in the same way, while delete-all empties five
 * directories without touching the database or broadcasting. The DAOs are fetched once in onCreate
 * and shared by all handlers, which IntentService runs one at a time on its worker thread.
 */
package at.drei.cloud.service.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.ImageDownloadData;

import java.io.File;

/**
 * Each request runs on the IntentService worker thread, so file and database work here never runs
 * on the main thread.
 */
public class CacheService extends IntentService {
    private static final String LOG_TAG = CacheService.class.getSimpleName();

    /**
     * Only these three action strings are recognised by onHandleIntent; an intent with any other
     * action does nothing.
     */
    public static final String ACTION_DELETE_CACHE = "at.drei.cloud.action.DELETE_CACHE";
    public static final String ACTION_DELETE_THUMBNAILS = "at.drei.cloud.action.DELETE_THUMBNAILS";
    public static final String ACTION_DELETE_ALL = "at.drei.cloud.action.DELETE_ALL";

    /**
     * Both events are sent with setPackage, so only receivers inside this app get them.
     */
    public static final String EVENT_CACHE_DELETED = "at.drei.cloud.event.CACHE_DELETED";
    public static final String EVENT_THUMBNAILS_DELETED = "at.drei.cloud.event.THUMBNAILS_DELETED";

    private NodeDataDao mNodeDao;
    private DownloadDataDao mDownloadDao;
    private ImageDownloadDataDao mImageDownloadDao;
    private FileDataDao mFileDao;

    public CacheService() {
        super(CacheService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is cast to DreiCloudApplication to reach the shared database;
        // onCreate runs before the first onHandleIntent, so the DAO fields are set before any
        // handler uses them.
        DreiCloudDatabase database = ((DreiCloudApplication) getApplicationContext()).getDatabase();
        mNodeDao = database.nodeDataDao();
        mDownloadDao = database.downloadDataDao();
        mImageDownloadDao = database.imageDownloadDataDao();
        mFileDao = database.fileDataDao();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // There is no default branch, so an unknown action is dropped without a log entry or
        // broadcast.
        switch (action) {
            case ACTION_DELETE_CACHE:
                handleDeleteCache();
                break;
            case ACTION_DELETE_THUMBNAILS:
                handleDeleteThumbnails();
                break;
            case ACTION_DELETE_ALL:
                handleDeleteAll();
                break;
        }
    }

    /**
     * Files are cleared before images, and the event is sent only after both passes have run.
     */
    private void handleDeleteCache() {
        deleteFileCache();
        deleteImageCache();
        sendBroadcast(new Intent(EVENT_CACHE_DELETED).setPackage(getPackageName()));
    }

    private void deleteFileCache() {
        // Each entry name is read as a decimal node id, so a file named "42" belongs to node 42.
        File path = new File(getFilesDir().getAbsolutePath() + File.separator + "downloads");
        String[] names = path.list();
        for (String name : names == null ? new String[0] : names) {
            long nodeId = Long.parseLong(name);
            // Files with an active download are kept, so a running transfer does not lose its
            // target file.
            if (!isFileDownloading(nodeId) && !isFileInUse(nodeId)) {
                Log.d(LOG_TAG, String.format("Deleting cached file '%s'.", name));
                File file = new File(path, name);
                // The tables are updated only when the delete succeeds, so a file left on disk
                // keeps its download and file rows.
                if (!file.delete())
                    Log.e(LOG_TAG, String.format("Cached file '%s' could not be deleted!", name));
                else
                    updateFileTables(nodeId);
            }
        }
    }

    /**
     * Only status 1, 2 or 3 counts as downloading; a node with no download record is treated as
     * not downloading.
     */
    private boolean isFileDownloading(long nodeId) {
        boolean downloading = false;
        DownloadData data = mDownloadDao.getDownload(nodeId);
        if (data != null) {
            int status = data.getStatus();
            downloading = (status == 1
                    || status == 2
                    || status == 3);
        }
        return downloading;
    }

    /**
     * Removes the download and file rows, then sets the node's download status back to 0 so it
     * appears not downloaded.
     */
    private void updateFileTables(long nodeId) {
        mDownloadDao.delete(nodeId);
        mFileDao.delete(nodeId);
        mNodeDao.updateNodeDownloadStatus(nodeId, 0);
    }

    private boolean isFileInUse(long nodeId) {
        // Usage is not tracked; no file is treated as in use.
        return false;
    }

    /**
     * Works like deleteFileCache on the images directory, but it checks image download records and
     * resets preview status instead.
     */
    private void deleteImageCache() {
        File path = new File(getFilesDir().getAbsolutePath() + File.separator + "images");
        String[] names = path.list();
        for (String name : names == null ? new String[0] : names) {
            long nodeId = Long.parseLong(name);
            if (!isImageDownloading(nodeId) && !isImageInUse(nodeId)) {
                Log.d(LOG_TAG, String.format("Deleting cached image '%s'.", name));
                File file = new File(path, name);
                if (!file.delete())
                    Log.e(LOG_TAG, String.format("Cached image '%s' could not be deleted!", name));
                else
                    updateImageTables(nodeId);
            }
        }
    }

    private boolean isImageDownloading(long nodeId) {
        boolean downloading = false;
        ImageDownloadData data = mImageDownloadDao.getImageDownload(nodeId);
        if (data != null) {
            int status = data.getStatus();
            downloading = (status == 1
                    || status == 2
                    || status == 3);
        }
        return downloading;
    }

    /**
     * Drops the image download row and sets the node's preview status to 0.
     */
    private void updateImageTables(long nodeId) {
        mImageDownloadDao.delete(nodeId);
        mNodeDao.updateNodePreviewStatus(nodeId, 0);
    }

    private boolean isImageInUse(long nodeId) {
        // Usage is not tracked; no image is treated as in use.
        return false;
    }

    /**
     * Unlike the cache passes, this one checks for no active download and deletes every entry. A
     * node id is parsed only after a successful delete. The event is sent even when the directory
     * is missing or empty.
     */
    private void handleDeleteThumbnails() {
        File path = new File(getFilesDir().getAbsolutePath() + File.separator + "thumbnails");
        String[] names = path.list();
        for (String name : names == null ? new String[0] : names) {
            Log.d(LOG_TAG, String.format("Deleting thumbnail '%s'.", name));
            File file = new File(path, name);
            if (!file.delete()) {
                Log.d(LOG_TAG, String.format("Thumbnail '%s' could not be deleted!", name));
            } else {
                long nodeId = Long.parseLong(name);
                mNodeDao.updateNodeThumbnailStatus(nodeId, 0);
            }
        }
        sendBroadcast(new Intent(EVENT_THUMBNAILS_DELETED).setPackage(getPackageName()));
    }

    /**
     * Empties downloads, uploads, images, thumbnails and avatars; database rows and node statuses
     * are left as they are.
     */
    private void handleDeleteAll() {
        File path = new File(getFilesDir().getAbsolutePath() + File.separator + "downloads");
        clearDirectory(path);
        path = new File(getFilesDir().getAbsolutePath() + File.separator + "uploads");
        clearDirectory(path);
        path = new File(getFilesDir().getAbsolutePath() + File.separator + "images");
        clearDirectory(path);
        path = new File(getFilesDir().getAbsolutePath() + File.separator + "thumbnails");
        clearDirectory(path);
        path = new File(getFilesDir().getAbsolutePath() + File.separator + "avatars");
        clearDirectory(path);
    }

    /**
     * A missing directory yields a null list, which is treated as empty. Only direct entries are
     * deleted, and a non-empty subdirectory fails File.delete and is logged.
     */
    private void clearDirectory(File path) {
        String[] names = path.list();
        for (String name : names == null ? new String[0] : names) {
            Log.d(LOG_TAG, String.format("Deleting file '%s/%s'.", path.getPath(), name));
            File file = new File(path, name);
            if (!file.delete())
                Log.e(LOG_TAG, String.format("File '%s/%s' could not be deleted!", path.getPath(), name));
        }
    }
}
