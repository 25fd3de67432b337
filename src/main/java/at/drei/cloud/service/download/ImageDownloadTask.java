/*
 * Fetches one image node as a bitmap sized to the screen's longer side, saves it under
 * "images/<nodeId>" in the app's files directory, and reports each state change to the image
 * download table and the callback. Encrypted nodes and nodes without a media token are downloaded
 * in full through the SDK client and scaled on the device. Other nodes request a server-scaled
 * copy by media URL, retrying while the server answers 202 or a network error occurs. The
 * constructor fixes mImageSize for both paths, and the loops read mIsCanceled so a cancel ends
 * them with InterruptedException.
 */
package at.drei.cloud.service.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.ImageDownloadData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.HttpStatus;
import at.drei.cloud.util.HttpUtils;
import at.drei.cloud.util.ImageUtils;
import at.drei.cloud.util.StreamUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloadTask extends DownloadTask {

    private static final String LOG_TAG = ImageDownloadTask.class.getSimpleName();

    private static final int IMAGE_QUALITY = 60;

    private static final int IMAGE_SIZE_S = 1280;
    private static final int IMAGE_SIZE_M = 1920;
    private static final int IMAGE_SIZE_L = 2880;

    private int mImageSize;

    public ImageDownloadTask(DreiCloudApplication application, Callback callback,
        int downloadId, long nodeId, String nodeName) {
        super(application, callback, downloadId, nodeId, nodeName);

        WindowManager wm = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // The longer screen side picks the size, so rotation does not change it. For example,
        // 1080x2400 gives 2400, which is above 1920, so 2880 is used; 1080x1920 gives 1920, and
        // 1920 is used because the limits are inclusive.
        int length = displayMetrics.heightPixels > displayMetrics.widthPixels ?
            displayMetrics.heightPixels : displayMetrics.widthPixels;

        if (length <= IMAGE_SIZE_S) {
            mImageSize = IMAGE_SIZE_S;
        } else if (length <= IMAGE_SIZE_M) {
            mImageSize = IMAGE_SIZE_M;
        } else {
            mImageSize = IMAGE_SIZE_L;
        }
    }

    @Override
    protected boolean checkIsSpaceAvailable() {
        // check if available internal storage is bigger than 1MB
        return mApplication.getFilesDir().getFreeSpace() > 1000000L;
    }

    @Override
    protected void download(long nodeId) throws DownloadException, InterruptedException {
        // No size is known before the bytes arrive, so 0 is reported here and again on finish.
        notifyStateStarted(0L);

        Bitmap image = null;
        // Only encrypted nodes or nodes without a media token take the full download and local
        // scaling; every other node uses the server-scaled URL.
        if (mNode.isEncrypted() || mNode.getMediaToken() == null) {
            byte[] bitmapData = downloadOriginalImage(nodeId);
            image = scaleImage(nodeId, bitmapData);
        } else {
            image = tryScaledImageDownload(mNode.getMediaToken());
        }
        // Reached only when a bitmap was obtained; any exception above skips both the write and
        // the finished notification.
        writeBitmap(nodeId, image);

        notifyStateFinished(0L);
    }

    private Bitmap tryScaledImageDownload(String mediaToken) throws DownloadException, InterruptedException {
        // build media token url
        final URL url = buildMediaUrl(mediaToken);

        // If the requested image version is not available yet, the server answers with
        // HTTP 202 "Accepted". In that case the download is retried with a growing delay.

        // max retries if scaled image is not ready
        int maxRetries = 6;
        // This counts 202 answers, separately from downloadAttempts, which counts network
        // failures.
        int imageRequestAttempts = 0;
        // max retries if download fails
        int maxDownloadRetries = 3;
        int downloadAttempts = 0;

        do {
            try {
                // try download image
                final Bitmap bitmap = downloadScaledImage(url);
                if (bitmap != null) {
                    // everything okay => finale return
                    return bitmap;
                }

                // Waits grow by 500 ms: attempts 0 to 5 sleep 0, 500, 1000, 1500, 2000 and 2500
                // ms. The seventh 202 answer throws, after 7500 ms of waiting in total.
                if (imageRequestAttempts >= maxRetries) {
                    // image should be available, retrieval failed => throw exception
                    final DreiCloudResponseCode responseCode = DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR;
                    // This is thrown inside the try, so the catch below also sees it and retries
                    // it if its code counts as a network error; with the counter left at 6, the
                    // next 202 throws again at once.
                    throw new DownloadException(mNodeId, responseCode);
                } else {
                    // prepare retry
                    Log.d(LOG_TAG, String.format("Scaled image '%d' is not ready. Waiting ...", mNodeId));
                    Thread.sleep(imageRequestAttempts * 500);
                }

                imageRequestAttempts++;

            } catch (DownloadException e) {
                // Network errors are retried three times with waits of 0, 1 and 2 seconds, and the
                // fourth is rethrown. Errors of any other kind are rethrown at once.
                if (e.getCode().isNetworkError() && downloadAttempts < maxDownloadRetries) {
                    // prepare retry
                    Log.d(LOG_TAG, String.format("Download of scaled image '%d' failed. Next retry in %d seconds.",
                        mNodeId, downloadAttempts));
                    Thread.sleep(downloadAttempts * 1000);
                    downloadAttempts++;

                } else {
                    // no retry supported
                    throw e;
                }
            }
        } while (!mIsCanceled);

        // Reached only when the loop ends because mIsCanceled was set after an attempt that
        // returned nothing.
        throw new InterruptedException();
    }

    private URL buildMediaUrl(String mediaToken) throws DownloadException {
        URL url = null;
        try {
            // The same bound is passed for width and height, so the server fits the image into a
            // mImageSize square.
            url = mApplication.getPelladexClient().nodes()
                .buildMediaUrl(mediaToken, mImageSize, mImageSize);
        } catch (PelladexException e) {
            // map response status to response code
            final DreiCloudResponseCode responseCode
                = DreiCloudResponseParser.fromPelladexException(e);

            Log.e(LOG_TAG, String.format("Download of image '%d' failed with '%d'!",
                mNodeId, responseCode.getNumber()));
            throw new DownloadException(mNodeId, responseCode);
        }
        return url;
    }

    /**
     * Returns the decoded bitmap on 200 and null on 202; any other status throws. The whole body
     * is held in memory before decoding.
     */
    private Bitmap downloadScaledImage(URL url) throws DownloadException, InterruptedException {
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            final OkHttpClient httpClient = mApplication.getHttpClient();

            Call call = httpClient.newCall(new Request.Builder().url(url).build());
            Response response = HttpUtils.executeRequest(LOG_TAG, call);

            final int statusCode = response.code();

            switch (HttpStatus.valueOf(statusCode)) {
                case OK:
                    in = new BufferedInputStream(response.body().byteStream());
                    break;

                case ACCEPTED:
                    // scaled image not ready
                    response.close();
                    return null;

                default:
                    // request failed unexpected
                    response.close();
                    Log.e(LOG_TAG, String.format("Download of image '%d' failed!", mNodeId));
                    throw new DownloadException(mNodeId, DreiCloudResponseCode.SERVER_UNKNOWN_ERROR);
            }

            out = new ByteArrayOutputStream();

            // The body is read in 2048-byte chunks, and a cancel is checked after each chunk, so a
            // canceled download stops within one chunk.
            final byte[] buffer = new byte[2048];
            int bytesRead = -1;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);

                // interrupt download if canceled
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
            }

            final byte[] output = out.toByteArray();

            // convert output to bitmap
            final Bitmap bitmap = BitmapFactory.decodeByteArray(output, 0, output.length);
            // Bytes that BitmapFactory cannot decode count as a corrupt file, not a network error,
            // so they are not retried.
            if (bitmap == null) {
                Log.e(LOG_TAG, String.format("Decoding of image '%d' failed!", mNodeId));
                throw new DownloadException(mNodeId, DreiCloudResponseCode.FS_FILE_CORRUPT);
            }

            return bitmap;

        } catch (InterruptedIOException e) {
            // SocketTimeoutException extends InterruptedIOException, so it has to be checked
            // inside this catch. Timeouts become retryable network errors, and other interrupted
            // I/O becomes a cancel.
            if (e instanceof SocketTimeoutException) {
                throw new DownloadException(mNodeId, DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            throw new InterruptedException();

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network IO error at download of image '%d'!", mNodeId));
            throw new DownloadException(mNodeId, DreiCloudResponseCode.NETWORK_COMMUNICATION_ERROR);

        } finally {
            // close streams
            StreamUtils.closeStream(out);
            StreamUtils.closeStream(in);
        }
    }

    private byte[] downloadOriginalImage(long nodeId) throws DownloadException, InterruptedException {
        ByteArrayOutputStream out = null;

        try {
            final PelladexClient dClient = mApplication.getPelladexClient();
            out = new ByteArrayOutputStream();

            // The download id is passed to the SDK as a string, and the whole file is collected in
            // memory.
            dClient.nodes().downloadFile(Integer.toString(mDownloadId), nodeId, out, null);

            final byte[] output = out.toByteArray();
            return output;

        } catch (PelladexNetIOInterruptedException e) {
            // download was interrupted
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            final DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Download of image '%d' failed with '%d'!", nodeId, responseCode.getNumber()));
            throw new DownloadException(nodeId, responseCode);
        } finally {
            // close stream
            StreamUtils.closeStream(out);
        }
    }

    /**
     * Scales the original bytes down to mImageSize. A null result becomes FS_FILE_CORRUPT, which
     * notifyStateFailed uses to set the node's preview status to -1.
     */
    private Bitmap scaleImage(long nodeId, byte[] bitmapData) throws DownloadException {
        // scale image to max available size
        final Bitmap bitmap = ImageUtils.getScaledDownBitmap(bitmapData, mImageSize);

        if (bitmap == null) {
            Log.e(LOG_TAG, String.format("Image '%d' is corrupt! ", nodeId));

            final DreiCloudResponseCode responseCode = DreiCloudResponseCode.FS_FILE_CORRUPT;
            throw new DownloadException(nodeId, responseCode);
        }

        return bitmap;
    }

    private void writeBitmap(long nodeId, Bitmap bitmap) throws DownloadException {
        File imageFile = null;
        FileOutputStream fos = null;

        try {
            // The images directory is not created here; if it is missing, opening the stream
            // throws an IOException, which ends as FS_FILE_WRITE_FAILED.
            final File imageDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/images");
            imageFile = new File(imageDir, Long.toString(nodeId));

            fos = new FileOutputStream(imageFile.getAbsolutePath());

            // PNG keeps transparency for bitmaps with alpha. PNG is lossless and ignores the
            // quality value, so IMAGE_QUALITY only affects JPEG.
            Bitmap.CompressFormat compressFormat = bitmap.hasAlpha() ?
                Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            if (!bitmap.compress(compressFormat, IMAGE_QUALITY, fos)) {
                Log.e(LOG_TAG, String.format("Error at compression of image '%d'!", nodeId));
                throw new DownloadException(nodeId, DreiCloudResponseCode.FS_UNKNOWN_ERROR);
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing image '%d'!", nodeId), e);
            throw new DownloadException(nodeId, DreiCloudResponseCode.FS_FILE_WRITE_FAILED);
        } finally {
            StreamUtils.closeStream(fos);
        }
    }


    /********************************************************
     * state update methods
     ********************************************************/

    @Override
    protected void notifyStateCreated() {
        // The row is inserted with status 1 before the callback, so listeners can already find it.
        initImageDownloadsTable(mNodeId);
        mCallback.onTaskCreated(mNodeId, mNodeName);
    }

    @Override
    protected void notifyStateStarted(long estimatedSize) {
        // Status values written per state are 2 started, 3 running, 4 canceled, 5 finished and 6
        // failed.
        updateImageDownloadsTable(mNodeId, 2);
        mCallback.onTaskStarted(mNodeId, mNodeName, estimatedSize);
    }

    @Override
    protected void notifyStateRunning(long bytesDownloaded, long total) {
        // skip if last update threshold has not been passed
        if (mProgressUpdateTime + 250L > System.currentTimeMillis()) {
            return;
        }

        updateImageDownloadsTable(mNodeId, 3, bytesDownloaded, total);
        mCallback.onTaskRunning(mNodeId, mNodeName, bytesDownloaded, total);

        // The timestamp is set only after an update is written, so skipped calls do not push the
        // next update further back.
        mProgressUpdateTime = System.currentTimeMillis();
    }

    @Override
    protected void notifyStateFinished(long totalBytes) {
        // Besides marking the download finished, this sets the node's preview status to 1.
        updateImageDownloadsTable(mNodeId, 5);
        updateNodesTable(mNodeId, 1);
        mCallback.onTaskFinished(mNodeId, mNodeName, totalBytes);
    }

    @Override
    protected void notifyStateCanceled() {
        updateImageDownloadsTable(mNodeId, 4);
        mCallback.onTaskCanceled(mNodeId, mNodeName);
    }

    @Override
    protected void notifyStateFailed(DreiCloudResponseCode responseCode) {
        // The code is stored before the table and the callback are updated, so the failure is kept
        // even if those calls throw.
        mResultCode = responseCode;
        updateImageDownloadsTable(mNodeId, 6, responseCode);

        // Only a corrupt file marks the node's preview as -1; other failures leave the node row
        // unchanged.
        if (responseCode == DreiCloudResponseCode.FS_FILE_CORRUPT) {
            updateNodesTable(mNodeId, -1);
        }
        mCallback.onTaskFailed(mNodeId, mNodeName, responseCode);
    }


    /********************************************************
     * database update methods
     ********************************************************/

    private void initImageDownloadsTable(long nodeId) {
        final ImageDownloadData imageDownload = new ImageDownloadData();
        imageDownload.setId(nodeId);
        // The creation time is stored in whole seconds: 12345 ms becomes 12.
        imageDownload.setCreatedAt(System.currentTimeMillis() / 1000);
        imageDownload.setStatus(1);

        // The row's id is the node id, not the download id, so later status updates find the row
        // by node.
        mImageDownloadDao.insert(imageDownload);
    }

    private void updateImageDownloadsTable(long nodeId, int status) {
        mImageDownloadDao.updateImageDownloadStatus(nodeId, status);
    }

    private void updateImageDownloadsTable(long nodeId, int status, long progress, long total) {
        mImageDownloadDao.updateImageDownloadStatusAndProgress(nodeId, status, progress, total);
    }

    private void updateImageDownloadsTable(long nodeId, int status, DreiCloudResponseCode responseCode) {
        // Only the numeric value of the response code is stored, next to the status.
        mImageDownloadDao.updateImageDownloadStatusAndErrorCode(nodeId, status, responseCode.getNumber());
    }

    @Override
    protected void updateNodesTable(long nodeId, int status) {
        mNodeDao.updateNodePreviewStatus(nodeId, status);
    }
}
