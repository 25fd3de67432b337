/*
 * Runs node fetches one intent at a time on the IntentService worker thread. Each intent names an
 * action and a node id: one action refreshes a single node's metadata, the other the node's child
 * list. A node fetch always continues into a folder's subtree, and into a readable room only when
 * recursion is requested. A children fetch can descend through every room and folder child.
 * Completion is reported by a success or error broadcast limited to this app's package, and
 * thumbnail creation is handed to ThumbnailService after each child list is fetched.
 */
package at.drei.cloud.service.node;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.download.ThumbnailService;

import java.util.List;
import java.util.Objects;

/**
 * IntentService for child node list or node meta data fetch from server.
 */
public class NodeFetchService extends IntentService {

    private final static String LOG_TAG = NodeFetchService.class.getSimpleName();

    // Commands
    public static final String ACTION_FETCH_NODE = "at.drei.cloud.action.FETCH_NODE";
    /**
     * Values for intent.getAction(); any other action makes onHandleIntent throw.
     */
    public static final String ACTION_FETCH_CHILDREN = "at.drei.cloud.action.FETCH_CHILDREN";

    // Command params
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_RECURSIVE = "RECURSIVE";
    /**
     * EXTRA_RECURSIVE and EXTRA_CREATE_THUMBNAILS are optional and default to false.
     */
    public static final String EXTRA_CREATE_THUMBNAILS = "CREATE_THUMBNAILS";

    // Events
    public static final String EVENT_SUCCESS = "at.drei.cloud.event.NODE_FETCH_SUCCESS";
    /**
     * Success carries EXTRA_NODE_ID; error carries it plus EXTRA_ERROR_CODE.
     */
    public static final String EVENT_ERROR = "at.drei.cloud.event.NODE_FETCH_ERROR";

    // Event params
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    // Application
    private DreiCloudApplication mApplication;

    //************************************
    // Public methods
    //************************************

    public NodeFetchService() {
        // The name given here is used for the worker thread that runs onHandleIntent.
        super(NodeFetchService.class.getName());
    }

    //************************************
    // Protected methods
    //************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so each fetch task can be built with the application.
        mApplication = (DreiCloudApplication)getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get action
        String action = intent.getAction();

        // Check action
        if(action == null){
            // A missing action or node id is treated as a programming error: the service crashes
            // instead of sending an error broadcast.
            throw new IllegalStateException("Action missing!");
        }

        // Check node id
        if(!intent.hasExtra(EXTRA_NODE_ID)){
            throw new IllegalStateException("Extra 'node_id' must be provided!");
        }

        // The default is never used because hasExtra was checked above.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        boolean recursive = intent.getBooleanExtra(EXTRA_RECURSIVE, false);

        boolean createThumbnails = intent.getBooleanExtra(EXTRA_CREATE_THUMBNAILS, false);

        try {

            // Execute fetch
            switch(action){

                case ACTION_FETCH_NODE:

                    Log.d(LOG_TAG, String.format("Started node fetch for '%d'.", nodeId));
                    fetchNode(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed node fetch for '%d'.", nodeId));

                    // Sent only after the whole fetch, including any recursion, has finished, and
                    // always with the requested id, not with child ids.
                    sendSuccessBroadcast(nodeId);

                    break;
                case ACTION_FETCH_CHILDREN:

                    Log.d(LOG_TAG, String.format("Started child nodes fetch for '%d'.", nodeId));
                    fetchChildren(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed child nodes fetch for '%d'.", nodeId));

                    sendSuccessBroadcast(nodeId);

                    break;
                default:
                    // Unknown actions throw and send no broadcast.
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }

        } catch (InterruptedException e) {
            // Interruption ends the work silently, so listeners receive neither success nor error.
            return;
        } catch (NodeFetchException e) {
            // The id comes from the exception and may be a descendant that failed during
            // recursion; the rest of the recursion is abandoned.
            sendErrorBroadcast(e.getNodeId(), e.getCode());
        }
    }

    //************************************
    // Private methods
    //************************************

    private void fetchNode(long nodeId, boolean isRecursive, boolean isCreateThumbnails)
            throws InterruptedException, NodeFetchException {

        // Execute fetch
        FetchNodeTask task = new FetchNodeTask(mApplication);
        // Refreshes the node's row and returns it for the type and permission checks below.
        NodeData node = task.fetchWithResult(nodeId);

        // Check if node is deleted
        if(node == null){
            return;
        }

        // Fetch children recursively for readable rooms (if requested) and for folders
        if((isRecursive && Objects.equals(node.getType(), "room") && node.isReadNode())
                || Objects.equals(node.getType(), "folder")) {
            // A folder is always expanded with full recursion, even when isRecursive is false; a
            // room needs isRecursive and its read flag. Types are compared as the lowercase
            // strings "room" and "folder".
            fetchChildren(nodeId, true, isCreateThumbnails);
        }
    }

    private void fetchChildren(long nodeId, boolean recursive, boolean createThumbnails)
            throws InterruptedException, NodeFetchException {

        // Execute fetch
        FetchChildNodesTask task = new FetchChildNodesTask(mApplication);
        // Refreshes and returns the stored child rows of nodeId.
        List<NodeData> children = task.fetchWithResult(nodeId);

        // Check if node is deleted
        if(children == null){
            return;
        }

        // Check if thumbnails should be created
        if(createThumbnails){
            // One thumbnail request is started per fetched list, so a recursive fetch starts one
            // for each room or folder visited.
            executeThumbnailService(nodeId);
        }

        // Recursive fetch
        if(recursive){

            // Depth-first: each room or folder child gets its own children fetch before the next
            // sibling, and files are skipped. Stack depth grows with tree depth.
            for(NodeData c : children){

                // Check children types
                if(Objects.equals(c.getType(), "room")
                        || Objects.equals(c.getType(), "folder")){

                    // Execute recursive fetch
                    fetchChildren(c.getId(), true, createThumbnails);
                }
            }
        }
    }

    private void executeThumbnailService(long nodeId){
        // The action string and "NODE_ID" extra must match what ThumbnailService reads.
        Intent intent = new Intent(this, ThumbnailService.class);
        intent.setAction("at.drei.cloud.action.CREATE_FROM_DOWNLOAD");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void sendSuccessBroadcast(long nodeId){
        Intent intent = new Intent(EVENT_SUCCESS);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // Limiting the broadcast to this package keeps it inside the app; NodeFetchServiceAdapter
        // receives it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(long nodeId, DreiCloudResponseCode code){
        Intent intent = new Intent(EVENT_ERROR);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The code travels as its number; NodeFetchServiceAdapter maps it back with getErrorCode.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
