/*
 * Android service that turns incoming intents into thumbnail work on background tasks. Directory
 * downloads go to one ThumbnailDownloadTask, which is reused while it runs by pushing more node
 * IDs onto its stack, and replaced once it has finished. Local URIs each get their own
 * ThumbnailUriTask. The service is the callback for both task types, which set a static running
 * flag and report failures as a broadcast limited to this package.
 */
package at.drei.cloud.service.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.service.DreiCloudResponseCode;

public class ThumbnailService extends Service implements ThumbnailTask.Callback
{
    private static final String LOG_TAG = ThumbnailService.class.getSimpleName();

	// Service actions
    public static final String ACTION_CREATE_FROM_DOWNLOAD = "at.drei.cloud.action.CREATE_FROM_DOWNLOAD";
    public static final String ACTION_CREATE_FROM_URI = "at.drei.cloud.action.CREATE_FROM_URI";
    public static final String ACTION_CANCEL = "at.drei.cloud.action.CANCEL";

    // Events
    public static final String EVENT_CREATION_FAILED = "at.drei.cloud.event.THUMBNAIL_CREATION_FAILED";

    // Parameters
	public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
	
	/**
	 * Whether this service is running
	 */
	private static volatile boolean sIsRunning;

    private DreiCloudApplication mApplication;

	// Background thread task
	private ThumbnailDownloadTask mDownloadTask;

	@Override
	public void onCreate()
	{
        super.onCreate();

        mApplication = (DreiCloudApplication) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind, so the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Get command parameters
		String action = intent.getAction();
		if (action == null)
		{
			throw new IllegalStateException("Action missing!");
		}
		// A missing extra gives 0, which cancelDownload treats as a request to stop the whole
		// task.
		long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        Uri uri = intent.getData();

		// Perform action
		switch (action)
		{
			case ACTION_CREATE_FROM_DOWNLOAD:
				startDownload(nodeId);
				break;
            case ACTION_CREATE_FROM_URI:
                createFromLocalFile(nodeId, uri);
                break;
			case ACTION_CANCEL:
				cancelDownload(nodeId);
				break;
			default:
				throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
		}

		// START_NOT_STICKY keeps the system from recreating the service after it is killed, so
		// node IDs queued in a task are not restored.
		return START_NOT_STICKY;
	}

	/**
	 * A finished thread cannot be started again, so a new task is built. Otherwise the ID is
	 * pushed onto the running task's stack, and because the task always works on the top entry,
	 * the newest directory is handled next.
	 */
	private synchronized void startDownload(long nodeId)
	{
        // Check for mobile data connection and setting
        if (mApplication.getConnectionType() == 0 && !mApplication.getSettings().isThumbnailDownloadMobile())
        {
            // Connection type 0 with mobile downloads turned off skips the request; the task runs
            // the same test and stops a batch already in progress.
            return;
        }

        Log.d(LOG_TAG, String.format("Starting thumbnails download for node '%d'.", nodeId));

        // Create new task or enqueue node ID
        if (mDownloadTask == null || mDownloadTask.isFinished())
        {
            mDownloadTask = new ThumbnailDownloadTask(mApplication, this);
            mDownloadTask.enqueueNodeId(nodeId);
            mDownloadTask.start();
        }
        else
        {
            mDownloadTask.enqueueNodeId(nodeId);
        }
	}

	private void cancelDownload(long nodeId)
	{
        Log.d(LOG_TAG, String.format("Stopping thumbnails download for node '%d'.", nodeId));

        // Dequeue single node ID or cancel task if no ID was specified
		if (mDownloadTask != null && !mDownloadTask.isFinished())
		{
            if (nodeId != 0)
            {
                // If this ID is the stack top being processed, the task sees the changed top and
                // stops that directory.
                mDownloadTask.dequeueNodeId(nodeId);
            }
            else
            {
                // The interrupt surfaces as InterruptedException inside the task's loops; clearing
                // the reference makes the next start create a fresh task.
                mDownloadTask.interrupt();
                mDownloadTask = null;
            }
		}
	}

    private void createFromLocalFile(long nodeId, Uri uri)
    {
        // Each URI request runs on its own thread, apart from the download queue.
        ThumbnailUriTask task = new ThumbnailUriTask(mApplication, this, nodeId, uri);
        task.start();
    }

	@Override
	public void onTaskStarted()
	{
		// Set running flag when task has been started
		sIsRunning = true;
	}

	@Override
	public void onTaskFinished()
	{
		// Clear running flag when task has been finished
        sIsRunning = false;
	}

	@Override
	public void onTaskCanceled()
	{
		// Clear running flag when task has been canceled
        sIsRunning = false;
	}

    @Override
    public void onTaskFailed(long nodeId, DreiCloudResponseCode code)
    {
        // Clear running flag when task has failed
        sIsRunning = false;

        // Send error broadcast
        sendErrorBroadcast(nodeId, code);
    }

    private void sendErrorBroadcast(long nodeId, DreiCloudResponseCode code)
    {
        Intent broadcastIntent = new Intent(EVENT_CREATION_FAILED);
        broadcastIntent.putExtra(EXTRA_NODE_ID, nodeId);
        broadcastIntent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        // setPackage delivers the broadcast only to receivers inside this app.
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }

	public static boolean isRunning()
	{
		return sIsRunning;
	}
}
