/*
 * Downloads a node into the app's private downloads directory and mirrors each state into the
 * downloads table before telling the Callback. On completion it also updates the nodes and files
 * tables. Construction inserts the download row. download hands a target File and this object, as
 * progress callback, to the Pelladex client, and the SDK callbacks flow into the notify hooks.
 * Each hook updates the database first and calls the subscriber second, so listeners that re-read
 * the tables see the new state.
 */
package at.drei.cloud.service.download;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.FileData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.FileDownloadCallback;

import java.io.File;

public class FileDownloadTask extends DownloadTask implements FileDownloadCallback
{
    private static final String LOG_TAG = FileDownloadTask.class.getSimpleName();


    public FileDownloadTask(DreiCloudApplication application, Callback callback,
                            int id, long nodeId, String nodeName)
    {
        super(application, callback, id, nodeId, nodeName);
    }


    //--------------------------------------------------------------------------
    // file download to internal storage
    //--------------------------------------------------------------------------

    @Override
    protected boolean checkIsSpaceAvailable()
    {
        long freeSpace = mApplication.getFilesDir().getFreeSpace();
        // Strictly greater, so the free space must exceed the node size by at least one byte.
        return freeSpace > mNode.getSize();
    }

    @Override
    protected void download(long nodeId) throws DownloadException, InterruptedException
    {
        // The target is <filesDir>/downloads/<nodeId>, so node 42 is stored as downloads/42 under
        // the app files directory. Every download of the same node uses that path.
        File targetDir  = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        File targetFile = new File(targetDir, Long.toString(nodeId));

        try {
            PelladexClient pelladexClient = mApplication.getPelladexClient();
            // The File is handed to the SDK directly with no stream opened here, so only SDK
            // exceptions are translated.
            pelladexClient.nodes().downloadFile(Integer.toString(mDownloadId), nodeId, targetFile, this);

        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());

        } catch (PelladexException e) {
            DreiCloudResponseCode responseCode= DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", nodeId, responseCode.getNumber()));
            throw new DownloadException(nodeId, responseCode);
        }
    }


    //--------------------------------------------------------------------------
    // file download callback implementation (pelladex client)
    //--------------------------------------------------------------------------

    @Override
    public void onStarted(String requestId)
    {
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
    // notify download state functions (inform subscribers and update db)
    //--------------------------------------------------------------------------

    @Override
    protected void notifyStateCreated()
    {
        // Runs from the superclass constructor, so the row exists before run can update it. It
        // uses only mNodeId and mDownloadDao, which the superclass has already set.
        initDownloadsTable(mNodeId);

        mCallback.onTaskCreated(mNodeId, mNodeName);
    }

    @Override
    protected void notifyStateStarted(long fileSize)
    {
        // status 2: started
        updateDownloadsTable(mNodeId, 2, 0, fileSize);
        mCallback.onTaskStarted(mNodeId, mNodeName, fileSize);
    }

    @Override
    protected void notifyStateRunning(long bytesDone, long bytesTotal)
    {
        // The throttle covers the database write as well as the callback, so progress is written
        // at most once per interval.
        if ((mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL) > System.currentTimeMillis()) {
            return;
        }

        // status 3: running
        updateDownloadsTable(mNodeId, 3, bytesDone, bytesTotal);

        mCallback.onTaskRunning(mNodeId, mNodeName, bytesDone, bytesTotal);

        mProgressUpdateTime = System.currentTimeMillis();
    }

    @Override
    protected void notifyStateFinished(long fileSize)
    {
        // status 5: finished / downloaded
        updateDownloadsTable(mNodeId, 5, fileSize, fileSize);
        // The downloads row gets progress equal to size first, then the node status, then the
        // files table, and only then is the subscriber told.
        updateNodesTable(mNodeId, 5);
        updateFilesTable(mNodeId);

        mCallback.onTaskFinished(mNodeId, mNodeName, fileSize);
    }

    @Override
    protected void notifyStateCanceled()
    {
        // status 4: canceled
        updateDownloadsTable(mNodeId, 4);

        mCallback.onTaskCanceled(mNodeId, mNodeName);
    }

    @Override
    protected void notifyStateFailed(DreiCloudResponseCode responseCode)
    {
        // Kept for runWithResult. The downloads row gets the error status together with the
        // numeric code.
        mResultCode = responseCode;
        updateDownloadsTable(mNodeId, responseCode);

        mCallback.onTaskFailed(mNodeId, mNodeName, responseCode);
    }


    //--------------------------------------------------------------------------
    // activity internal database update methods
    //--------------------------------------------------------------------------

    private void initDownloadsTable(long nodeId)
    {
        DownloadData downloadData = new DownloadData();
        // The download row is keyed by node id, not by the download id.
        downloadData.setId(nodeId);
        // Stored in seconds: 5000 ms becomes 5, and the integer division drops any remainder.
        downloadData.setCreatedAt(System.currentTimeMillis() / 1000);
        // status 1: created
        downloadData.setStatus(1);
        mDownloadDao.insert(downloadData);
    }

    private void updateDownloadsTable(long nodeId, int status)
    {
        mDownloadDao.updateDownloadStatus(nodeId, status);
    }

    private void updateDownloadsTable(long nodeId, int status, long progress, long fileSize)
    {
        mDownloadDao.updateDownloadStatusAndProgress(nodeId, status, progress, fileSize);
    }

    private void updateDownloadsTable(long nodeId, DreiCloudResponseCode responseCode)
    {
        // status 6: error
        mDownloadDao.updateDownloadStatusAndErrorCode(nodeId, 6, responseCode.getNumber());
    }

    private void updateFilesTable(long nodeId)
    {
        NodeData nodeData = mNodeDao.getNode(nodeId);

        // With no local node row there is no metadata to copy, so the files table is left
        // unchanged.
        if (nodeData == null) {
            return;
        }

        // The file entry reuses the node's id, so it is keyed the same way as the node and
        // download rows.
        FileData fileData = new FileData();
        fileData.setId(nodeData.getId());
        fileData.setPath(nodeData.getParentPath());
        fileData.setName(nodeData.getName());
        fileData.setExtension(nodeData.getExtension());
        fileData.setServerVersion(nodeData.getServerVersion());
        fileData.setHash(nodeData.getHash());
        mFileDao.insert(fileData);
    }
}
