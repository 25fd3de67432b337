/*
 * Runs one download of a cloud node on a worker thread and reports each state change through
 * abstract notify hooks, which subclasses route to a Callback and, in some cases, to database
 * tables. The constructor fetches the DAOs and reports creation. run then loads the node metadata,
 * checks free space through the subclass and hands off to the subclass download. An interruption
 * is reported as canceled and a DownloadException as failed. cancelTask and run share the cancel
 * flag and the running thread under the object's lock, so a cancel either stops run before it
 * starts or interrupts the thread already inside it.
 */
package at.drei.cloud.service.download;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.FileDataDao;
import at.drei.cloud.data.dao.ImageDownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.Node;

public abstract class DownloadTask implements Runnable
{
    protected static final String LOG_TAG = DownloadTask.class.getSimpleName();

    protected static final int BLOCK_SIZE = 2048;
    /**
     * Minimum gap in milliseconds between progress reports, compared against
     * System.currentTimeMillis in the subclasses' notifyStateRunning.
     */
    protected static final int PROGRESS_UPDATE_INTERVAL = 250;

    protected final DreiCloudApplication mApplication;

    protected final NodeDataDao mNodeDao;
    protected final DownloadDataDao mDownloadDao;
    protected final ImageDownloadDataDao mImageDownloadDao;
    protected final FileDataDao mFileDao;

    protected final Callback mCallback;
    protected final int  mDownloadId;
    protected final long mNodeId;
    protected final String mNodeName;

    /**
     * Node metadata loaded at the start of run. It is null until then, so checkIsSpaceAvailable
     * and the progress callbacks must only be reached after getNode has succeeded.
     */
    protected Node mNode;
    /**
     * Volatile and also written under the lock, so a cancel from another thread is seen by the
     * check at the top of run.
     */
    protected volatile boolean mIsCanceled = false;
    /**
     * Time of the last progress report. Because it starts at construction, the first running
     * report comes at least one interval after the task was built.
     */
    protected long mProgressUpdateTime = System.currentTimeMillis();
    /**
     * Value returned by runWithResult. It stays SUCCESS unless a subclass's notifyStateFailed
     * overwrites it.
     */
    protected DreiCloudResponseCode mResultCode = DreiCloudResponseCode.SUCCESS;

    /**
     * Thread currently inside run, or null when none is recorded; cancelTask reads it to interrupt
     * the download.
     */
    private volatile Thread mThread;


    public DownloadTask(DreiCloudApplication application, Callback callback, int id, long nodeId, String nodeName)
    {
        mApplication = application;

        DreiCloudDatabase db = mApplication.getDatabase();
        mNodeDao          = db.nodeDataDao();
        mDownloadDao      = db.downloadDataDao();
        mImageDownloadDao = db.imageDownloadDataDao();
        mFileDao          = db.fileDataDao();

        mCallback   = callback;
        mDownloadId = id;
        mNodeId     = nodeId;
        mNodeName   = nodeName;

        // Called from this constructor before any subclass constructor body runs, so an
        // implementation may rely only on the fields assigned above, not on subclass fields.
        notifyStateCreated();
    }

    public Thread getThread()
    {
        return mThread;
    }


    @Override
    public void run()
    {
        // Checking the flag and recording the thread in one locked block pairs with cancelTask.
        // Either the cancel is seen here and run returns without reporting, or the thread is
        // recorded and cancelTask interrupts it.
        synchronized (this) {
            if (mIsCanceled) {
                return;
            }
            mThread = Thread.currentThread();
        }

        try {
            Log.d(LOG_TAG, String.format("Started download of node '%d'.", mNodeId));

            mNode = getNode(mNodeId);
            // Needs mNode, so it must follow getNode. A failed check surfaces as a
            // DownloadException with FS_NOT_ENOUGH_FREE_SPACE and is reported as failed.
            checkPreconditions();
            download(mNodeId);

            Log.d(LOG_TAG, String.format("Download of node '%d' was successful.", mNodeId));

        } catch (InterruptedException e) {
            Log.d(LOG_TAG, String.format("Canceled download of node '%d'.", mNodeId));
            notifyStateCanceled();

        } catch (DownloadException e) {
            Log.d(LOG_TAG, String.format("Download of node '%d' failed with '%d'.", mNodeId, e.getCode().getNumber()));
            notifyStateFailed(e.getCode());
        }

        // Cleared after a successful, canceled or failed exit alike.
        mThread = null;
    }

    /**
     * Runs synchronously on the caller's thread and returns the code stored by a failure report,
     * or SUCCESS.
     */
    public DreiCloudResponseCode runWithResult()
    {
        run();
        return mResultCode;
    }

    public void cancelTask()
    {
        Log.d(LOG_TAG, String.format("Canceling download of file '%s'.", mNodeId));
        Thread thread;
        synchronized (this) {
            mIsCanceled = true;

            // Local copy, as the running thread resets the field when it ends
            thread = mThread;
        }
        // With no recorded thread, run has not recorded itself, so no running download would
        // report the cancel; the task reports it here, and the flag makes a later run return
        // early.
        if (thread != null) {
            thread.interrupt();
        } else {
            notifyStateCanceled();
        }
    }


    private Node getNode(long nodeId) throws DownloadException, InterruptedException
    {
        try {
            return mApplication.getPelladexClient().nodes().getNode(nodeId);

        } catch (PelladexNetIOInterruptedException e) {
            // An interrupted network call is turned into InterruptedException so that run reports
            // it as canceled instead of failed.
            throw new InterruptedException(e.getMessage());

        } catch (PelladexException e) {
            // Other SDK errors are mapped to an app response code and carried in a
            // DownloadException to the failure branch of run.
            DreiCloudResponseCode responseCode= DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Retrieval of node '%d' failed with '%d'!", nodeId, responseCode.getNumber()));
            throw new DownloadException(nodeId, responseCode);
        }
    }

    private void checkPreconditions() throws DownloadException
    {
        if (!checkIsSpaceAvailable()) {
            throw new DownloadException(mNodeId, DreiCloudResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }
    }


    //--------------------------------------------------------------------------
    // activity internal database update methods
    //--------------------------------------------------------------------------

    protected abstract boolean checkIsSpaceAvailable();


    protected void updateNodesTable(long nodeId, int status)
    {
        mNodeDao.updateNodeDownloadStatus(nodeId, status);
    }


    //--------------------------------------------------------------------------
    // sub classes have to implement the download
    //--------------------------------------------------------------------------

    protected abstract void download(long nodeId) throws DownloadException, InterruptedException;


    //--------------------------------------------------------------------------
    // notify download state functions (inform subscribers - update db tables)
    //--------------------------------------------------------------------------

    protected abstract void notifyStateCreated();

    protected abstract void notifyStateStarted(long fileSize);

    protected abstract void notifyStateRunning(long bytesDone, long bytesTotal);

    protected abstract void notifyStateFinished(long fileSize);

    protected abstract void notifyStateCanceled();

    protected abstract void notifyStateFailed(DreiCloudResponseCode responseCode);


    //--------------------------------------------------------------------------
    // download exception
    //--------------------------------------------------------------------------

    protected static class DownloadException extends Exception
    {
        private final long mNodeId;
        private final DreiCloudResponseCode mCode;

        public DownloadException(long nodeId, DreiCloudResponseCode code)
        {
            // The message embeds the node id and the numeric code; code must be non-null because
            // getNumber is called on it.
            super(String.format("Download of node '%d' failed with '%d'!", nodeId, code.getNumber()));
            mNodeId = nodeId;
            mCode = code;
        }

        public long getNodeId()
        {
            return mNodeId;
        }

        public DreiCloudResponseCode getCode()
        {
            return mCode;
        }
    }


    //--------------------------------------------------------------------------
    // download callback interface
    //--------------------------------------------------------------------------

    public interface Callback
    {
        void onTaskCreated(long nodeId, String nodeName);

        void onTaskStarted(long nodeId, String nodeName, long fileSize);
        void onTaskRunning(long nodeId, String nodeName, long bytesLoaded, long bytesTotal);
        void onTaskFinished(long nodeId, String nodeName, long fileSize);
        void onTaskFailed(long nodeId, String nodeName, DreiCloudResponseCode responseCode);
        void onTaskCanceled(long nodeId, String nodeName);
    }
}
