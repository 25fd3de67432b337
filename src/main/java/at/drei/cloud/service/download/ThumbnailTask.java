/*
 * Runs thumbnail generation on its own thread. run tells the callback that work started, calls the
 * subclass's createThumbnails, and then reports finished, canceled or failed depending on how that
 * call ends. Subclasses build on shared helpers: they check the node's encryption flag in the
 * local node table, check free storage, scale encoded image bytes into a bitmap, write the bitmap
 * into the app's thumbnails directory under the node id, and record a thumbnail status for the
 * node. Failures travel as ThumbnailException, which carries the node id and response code that
 * run passes to onTaskFailed.
 */
package at.drei.cloud.service.download;

import android.graphics.Bitmap;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.ImageUtils;
import at.drei.cloud.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ThumbnailTask extends Thread {

    final static private String LOG_TAG = ThumbnailTask.class.getSimpleName();

    /**
     * Target size handed to the scaler, 80 * 3 = 240.
     */
    protected static final int THUMBNAIL_SIZE = 80 * 3;
    /**
     * Compression quality passed to Bitmap.compress; it shapes JPEG output, while PNG is lossless
     * and ignores it.
     */
    private static final int THUMBNAIL_QUALITY = 60;


    private final Callback mCallback;
    /**
     * Becomes true only at the very end of run, after one of the outcome callbacks has fired.
     */
    private boolean mIsFinished;

    protected final DreiCloudApplication mApplication;
    protected final NodeDataDao mNodeDao;

    public ThumbnailTask(DreiCloudApplication application, Callback callback) {
        mApplication = application;
        mNodeDao = application.getDatabase().nodeDataDao();

        mCallback = callback;
        mIsFinished = false;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void run() {
        try {
            Log.d(LOG_TAG, "Started thumbnail creation.");
            // Callbacks are invoked from whichever thread executes run, normally this worker
            // thread rather than the caller's.
            mCallback.onTaskStarted();
            createThumbnails();
            Log.d(LOG_TAG, "Finished thumbnail creation.");
            mCallback.onTaskFinished();
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Canceled thumbnail creation.");
            mCallback.onTaskCanceled();
        } catch (ThumbnailException e) {
            Log.d(LOG_TAG, String.format("Thumbnail creation failed with '%d'.", e.getCode().getNumber()));
            mCallback.onTaskFailed(e.getNodeId(), e.getCode());
        }

        mIsFinished = true;
    }

    @Override
    public void interrupt() {
        Log.d(LOG_TAG, "Canceling thumbnail creation.");
        super.interrupt();
    }

    protected abstract void createThumbnails() throws InterruptedException, ThumbnailException;

    protected boolean isNodeEncrypted(long id) {
        // A node missing from the local table counts as not encrypted, so a null lookup yields
        // false rather than an exception.
        NodeData nodeData = mNodeDao.getNode(id);
        return nodeData != null && nodeData.isEncrypted();
    }

    protected boolean checkIsSpaceAvailable() {
        long freeSpace = mApplication.getFilesDir().getFreeSpace();
        // Requires more than 100 * 1000 = 100000 bytes free on the files directory's volume;
        // exactly 100000 fails the check.
        return (freeSpace > 100 * 1000);
    }

    protected Bitmap scaleImage(long nodeId, byte[] buffer) throws ThumbnailException {
        Bitmap bitmap = ImageUtils.getScaledDownBitmap(buffer, THUMBNAIL_SIZE);
        // A null bitmap is treated as undecodable data and reported as FS_FILE_CORRUPT, which
        // callers can catch to mark the node instead of failing the task.
        if (bitmap == null) {
            Log.e(LOG_TAG, String.format("Image of node '%d' is corrupt!", nodeId));
            throw new ThumbnailException(nodeId, DreiCloudResponseCode.FS_FILE_CORRUPT);
        }
        return bitmap;
    }

    protected void storeFile(long nodeId, Bitmap bitmap) throws ThumbnailException {
        FileOutputStream out = null;
        boolean success;
        File thumbnailDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" +
                "thumbnails");
        // The file path is filesDir/thumbnails/<nodeId>, and opening with append false overwrites
        // any earlier thumbnail for the same node.
        File thumbnailFile = new File(thumbnailDir, Long.toString(nodeId));
        try {
            out = new FileOutputStream(thumbnailFile.getAbsolutePath(), false);
            // Bitmaps with an alpha channel are saved as PNG to keep transparency; all others go
            // to JPEG at quality 60.
            Bitmap.CompressFormat format = (bitmap.hasAlpha()) ?
                    Bitmap.CompressFormat.PNG :
                    Bitmap.CompressFormat.JPEG;
            success = bitmap.compress(format, THUMBNAIL_QUALITY, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing thumbnail for node '%d'!",
                    nodeId), e);
            throw new ThumbnailException(nodeId, DreiCloudResponseCode.FS_FILE_WRITE_FAILED);
        } finally {
            // Closing in finally releases the file handle whether compress succeeded, returned
            // false, or opening the stream threw.
            StreamUtils.closeStream(out);
        }

        // compress can return false without throwing; that case gets the same write-failed code as
        // an IOException.
        if (!success) {
            Log.e(LOG_TAG, String.format("File IO error at writing thumbnail for node '%d'!",
                    nodeId));
            throw new ThumbnailException(nodeId, DreiCloudResponseCode.FS_FILE_WRITE_FAILED);
        }
    }

    /**
     * The status values come from subclasses; ThumbnailUriTask writes 1 after storing and -1 for
     * corrupt images.
     */
    protected void updateNodesTable(long nodeId, int thumbnailStatus) {
        mNodeDao.updateNodeThumbnailStatus(nodeId, thumbnailStatus);
    }

    /**
     * Carries the node id and response code so run can pass both to onTaskFailed.
     */
    protected static class ThumbnailException extends Exception {
        private final long mNodeId;
        private final DreiCloudResponseCode mCode;

        public ThumbnailException(long nodeId, DreiCloudResponseCode code) {
            super(String.format("Download/creation of thumbnail for node '%d' failed with '%d'!",
                    nodeId, code.getNumber()));
            mNodeId = nodeId;
            mCode = code;
        }

        public long getNodeId() {
            return mNodeId;
        }

        public DreiCloudResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * Receives the outcome of run: onTaskStarted first, then one of the other three methods.
     */
    public interface Callback {
        void onTaskStarted();
        void onTaskFinished();
        void onTaskFailed(long nodeId, DreiCloudResponseCode code);
        void onTaskCanceled();
    }
}
