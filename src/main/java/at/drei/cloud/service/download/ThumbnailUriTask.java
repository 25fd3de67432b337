/*
 * Builds a thumbnail for one node from content read through a URI. createThumbnails skips
 * encrypted nodes, fails early when storage is low, asks the content resolver for the MIME type,
 * and continues only for images. For those it reads all bytes, scales them, stores the file and
 * marks the node's status as 1. Non-image content ends without changes, and undecodable images are
 * marked -1 instead of failing the task.
 */
package at.drei.cloud.service.download;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThumbnailUriTask extends ThumbnailTask {

    final static private String LOG_TAG = ThumbnailUriTask.class.getSimpleName();

    /**
     * Chunk size of 8 * 1024 = 8192 bytes; the interrupt check runs once per chunk.
     */
    private static final int BLOCK_SIZE = 8 * 1024;

    private long mNodeId;
    private Uri mUri;

    public ThumbnailUriTask(DreiCloudApplication application, Callback callback, long nodeId,
                            Uri uri) {
        super(application, callback);
        mNodeId = nodeId;
        mUri = uri;
    }

    @Override
    public void createThumbnails() throws InterruptedException, ThumbnailException {
        // Encrypted nodes return normally, so run reports onTaskFinished with no file written and
        // no status change.
        if (isNodeEncrypted(mNodeId)) {
            return;
        }

        if (!checkIsSpaceAvailable()) {
            throw new ThumbnailException(mNodeId, DreiCloudResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }

        ContentResolver contentResolver = mApplication.getContentResolver();
        String mimeType = contentResolver.getType(mUri);
        // ContentResolver.getType can return null for an unknown URI; whatever the mapping yields,
        // only IMAGE goes on to read the data.
        DreiCloudConstants.FileType fileType = FileUtils.getFileTypeFromMimeType(mimeType);

        Bitmap bitmap;
        if (fileType == DreiCloudConstants.FileType.IMAGE) {
            byte[] buffer = readImage(mNodeId, mUri);
            try {
                bitmap = scaleImage(mNodeId, buffer);
            } catch (ThumbnailException e) {
                // Only the corrupt case is absorbed; any other code from scaling propagates to run
                // and becomes onTaskFailed.
                if (e.getCode() == DreiCloudResponseCode.FS_FILE_CORRUPT) {
                    // Status -1 marks the thumbnail as corrupt
                    updateNodesTable(mNodeId, -1);
                    return;
                }
                throw e;
            }

            storeFile(mNodeId, bitmap);
            // Status 1 marks the thumbnail as existing
            updateNodesTable(mNodeId, 1);
        }
    }

    /**
     * Reads the entire stream into memory because scaleImage takes the whole encoded image as a
     * byte array.
     */
    private byte[] readImage(long nodeId, Uri uri) throws InterruptedException, ThumbnailException {
        ByteArrayOutputStream out = null;
        InputStream in = null;

        Log.d(LOG_TAG, String.format("Started reading image '%d'.", nodeId));
        try {
            in = mApplication.getContentResolver().openInputStream(uri);
            out = new ByteArrayOutputStream();
            byte buffer[] = new byte[BLOCK_SIZE];
            // When openInputStream yields null the loop is skipped and an empty array is returned.
            while (in != null) {
                int bytesCount = in.read(buffer);
                if (bytesCount == -1) {
                    break;
                }

                out.write(buffer, 0, bytesCount);
                // Checked after each chunk, so a cancel stops reading within 8192 bytes; the
                // thrown InterruptedException reaches run, which reports onTaskCanceled, and both
                // streams are still closed in finally.
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
            }
            Log.d(LOG_TAG, String.format("Successfully read image '%d'.", nodeId));
            return out.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, String.format("File IO error while reading image '%d'! " +
                    "(Exception message: %s)", nodeId, ex.getMessage()));
            throw new ThumbnailException(nodeId, DreiCloudResponseCode.FS_FILE_READ_FAILED);
        } finally {
            StreamUtils.closeStream(out);
            StreamUtils.closeStream(in);
        }
    }
}
