/*
 * Downloads a node's content into a content Uri supplied by the caller instead of app storage, and
 * reports only through the Callback without touching the database. download opens an OutputStream
 * on the Uri through the ContentResolver. It passes that stream, the download id as request id and
 * this object as the progress callback to the Pelladex client. The SDK callbacks forward to the
 * notify hooks, which pass node id and name to subscribers, throttle progress reports and record a
 * failure code for runWithResult.
 */
package at.drei.cloud.service.download;

import android.net.Uri;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.StreamUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.FileDownloadCallback;

import java.io.IOException;
import java.io.OutputStream;

public class FileDownloadExternalTask extends DownloadTask implements FileDownloadCallback
{
    private static final String LOG_TAG = FileDownloadExternalTask.class.getSimpleName();

    /**
     * Destination chosen by the caller. It is still null while the superclass constructor calls
     * notifyStateCreated, which does not read it.
     */
    private Uri mUri;


    public FileDownloadExternalTask(DreiCloudApplication application, Callback callback,
                                    int id, long nodeId, String nodeName, Uri uri)
    {
        super(application, callback, id, nodeId, nodeName);

        mUri = uri;
    }


    @Override
    protected boolean checkIsSpaceAvailable()
    {
        long freeSpace = mApplication.getFilesDir().getFreeSpace();
        // Compares the free bytes in the app's files directory with the node size. The test is
        // strictly greater, so a 100-byte node needs at least 101 free bytes.
        return freeSpace > mNode.getSize();
    }

    @Override
    protected void download(long nodeId) throws DownloadException, InterruptedException
    {
        OutputStream outputStream = null;

        try {
            PelladexClient pelladexClient = mApplication.getPelladexClient();
            outputStream = mApplication.getContentResolver().openOutputStream(mUri);

            // The download id doubles as the SDK request id, so id 7 becomes "7". This task
            // receives the SDK progress callbacks.
            pelladexClient.nodes().downloadFile(Integer.toString(mDownloadId), nodeId, outputStream, this);

        } catch (IOException e) {
            // Any IOException in the try block, including a failure to open the Uri, is reported
            // as a file write failure.
            DreiCloudResponseCode responseCode = DreiCloudResponseCode.FS_FILE_WRITE_FAILED;
            Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", nodeId, responseCode.getNumber()));
            throw new DownloadException(nodeId, responseCode);

        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());

        } catch (PelladexException e) {
            DreiCloudResponseCode responseCode= DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", nodeId, responseCode.getNumber()));
            throw new DownloadException(nodeId, responseCode);

        } finally {
            // Runs on every exit path, including the interrupted and failed ones, before run
            // reports the result.
            StreamUtils.closeStream(outputStream);
        }
    }


    //--------------------------------------------------------------------------
    // file download callback implementation (pelladex client)
    //--------------------------------------------------------------------------

    @Override
    public void onStarted(String requestId)
    {
        // Reports the size from the node metadata loaded in run, not a size given by the SDK.
        notifyStateStarted(mNode.getSize());
    }

    @Override
    public void onRunning(String requestId, long bytesDone, long bytesTotal)
    {
        notifyStateRunning(bytesDone, bytesTotal);
    }

    @Override
    public void onFailed(String requestId, PelladexException e)
    {
    }

    @Override
    public void onFinished(String requestId)
    {
        notifyStateFinished(mNode.getSize());
    }

    @Override
    public void onCanceled(String requestId)
    {
        Log.d(LOG_TAG, String.format("Canceled download of node '%d'.", mNodeId));
        notifyStateCanceled();
    }


    //--------------------------------------------------------------------------
    // notify download state functions (inform subscribers)
    //--------------------------------------------------------------------------

    @Override
    protected void notifyStateCreated()
    {
        mCallback.onTaskCreated(mNodeId, mNodeName);
    }

    @Override
    protected void notifyStateStarted(long fileSize)
    {
        mCallback.onTaskStarted(mNodeId, mNodeName, fileSize);
    }

    @Override
    protected void notifyStateRunning(long bytesDone, long bytesTotal)
    {
        // Drops reports that arrive within the interval after the last one. With the last report
        // at 1000 ms, a call at 1200 ms is skipped (1250 > 1200), while one at 1300 ms is sent and
        // resets the timer.
        if ((mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL) > System.currentTimeMillis()) {
            return;
        }

        mCallback.onTaskRunning(mNodeId, mNodeName, bytesDone, bytesTotal);

        mProgressUpdateTime = System.currentTimeMillis();
    }

    @Override
    protected void notifyStateFinished(long fileSize)
    {
        mCallback.onTaskFinished(mNodeId, mNodeName, fileSize);
    }

    @Override
    protected void notifyStateCanceled()
    {
        mCallback.onTaskCanceled(mNodeId, mNodeName);
    }

    @Override
    protected void notifyStateFailed(DreiCloudResponseCode responseCode)
    {
        // Stored before notifying so that runWithResult returns this code.
        mResultCode = responseCode;
        mCallback.onTaskFailed(mNodeId, mNodeName, responseCode);
    }
}
