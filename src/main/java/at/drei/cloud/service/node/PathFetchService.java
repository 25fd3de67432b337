/*
 * IntentService that handles ACTION_FETCH_PATH intents one at a time on its worker thread.
 * FetchPathTask resolves the path to a list of nodes, which is reduced to PathNodeData and
 * broadcast as success together with the path. A path that is not found, or a PathFetchException
 * from the task, is broadcast as an error with the path and code, while an interruption ends the
 * request with no broadcast at all.
 */
package at.drei.cloud.service.node;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.PathNodeData;
import at.drei.cloud.service.DreiCloudResponseCode;

import java.util.ArrayList;
import java.util.List;

/** Service to fetch the nodes of a path. */
public class PathFetchService extends IntentService
{
    private static final String LOG_TAG = PathFetchService.class.getSimpleName();

    private DreiCloudApplication mApplication;

    public static final String ACTION_FETCH_PATH = "at.drei.cloud.action.FETCH_PATH";

    /**
     * The same key carries the path in the request and in both broadcasts, so receivers can tell
     * which request a result belongs to.
     */
    public static final String EXTRA_PATH = "PATH";
    /* Broadcast events. */
    public static final String EVENT_SUCCESS = "at.drei.cloud.event.NODE_FETCH_NODE_SUCCESS";
    public static final String EVENT_ERROR = "at.drei.cloud.event.NODE_FETCH_NODE_ERROR";
    public static final String EXTRA_PATH_NODES = "PATH_NODES";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    public PathFetchService()
    {
        super(PathFetchService.class.getName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mApplication = (DreiCloudApplication) getApplication();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String action = intent.getAction();
        if (action == null)
        {
            throw new IllegalStateException("Action missing!");
        }
        // The extra is checked before the action is matched, so a request without a path fails
        // even for a valid action.
        if (!intent.hasExtra(EXTRA_PATH))
        {
            throw new IllegalStateException("Extra 'path' must be provided!");
        }

        // Retrieve parameters
        String path = intent.getStringExtra(EXTRA_PATH);

        // InterruptedException is swallowed, so an interrupted fetch sends neither success nor
        // error.
        try
        {
            switch (action)
            {
                case ACTION_FETCH_PATH:
                    Log.d(LOG_TAG, String.format("Started to fetch path '%s'.", path));
                    ArrayList<PathNodeData> pathNodeData = fetchPath(path);
                    Log.d(LOG_TAG, String.format("Completed to fetch path '%s'.", path));
                    sendCompletedBroadcast(path, pathNodeData);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        }
        catch (InterruptedException ignore)
        {
        }
        catch (PathFetchException e)
        {
            sendErrorBroadcast(e.getPath(), e.getCode());
        }
    }

    private ArrayList<PathNodeData> fetchPath(String path) throws InterruptedException, PathFetchException
    {
        List<NodeData> nodes = new FetchPathTask(mApplication).fetchWithResult(path);
        // Null from the task means nothing exists at the path and is reported as
        // SERVER_DIRECTORY_FILE_NOT_FOUND; an empty list is not null and gives a success with no
        // nodes.
        if (nodes != null)
        {
            return toPathNodeData(nodes);
        }
        else
        {
            // Node not found (at that path)
            throw new PathFetchException(path, DreiCloudResponseCode.SERVER_DIRECTORY_FILE_NOT_FOUND);
        }
    }

    // Broadcast Support
    private void sendCompletedBroadcast(String path, ArrayList<PathNodeData> nodes)
    {
        Intent broadcast = new Intent(EVENT_SUCCESS);
        broadcast.putExtra(EXTRA_PATH, path);
        // The list goes into the intent as a parcelable list, which PathFetchServiceAdapter reads
        // back with the same key.
        broadcast.putParcelableArrayListExtra(EXTRA_PATH_NODES, nodes);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String path, DreiCloudResponseCode code)
    {
        Intent broadcast = new Intent(EVENT_ERROR);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /**
     * Copies only id, type, name and extension into each PathNodeData, in the order the task
     * returned the nodes.
     */
    private static ArrayList<PathNodeData> toPathNodeData(List<NodeData> nodes)
    {
        ArrayList<PathNodeData> pathNodes = new ArrayList<>();

        for (NodeData node : nodes)
        {
            PathNodeData pathNode = new PathNodeData();
            pathNode.setId(node.getId());
            pathNode.setType(node.getType());
            pathNode.setName(node.getName());
            pathNode.setExtension(node.getExtension());

            pathNodes.add(pathNode);
        }

        return pathNodes;
    }
}
