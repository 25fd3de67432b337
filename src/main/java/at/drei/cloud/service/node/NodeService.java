package at.drei.cloud.service.node;

import android.app.IntentService;
import android.content.Intent;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.UserData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.ArrayUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.CopyNodesRequest;
import com.pelladex.sdk.model.CreateFolderRequest;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.DeleteNodesRequest;
import com.pelladex.sdk.model.MoveNodesRequest;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.UpdateFileRequest;
import com.pelladex.sdk.model.UpdateFolderRequest;
import com.pelladex.sdk.model.UpdateRoomRequest;

/**
 * <p><b>Intents Handled:</b></p>
 * <ul>
 * <li>ACTION_CREATE_ROOM: creates a new room</li>
 * <li>ACTION_CREATE_FOLDER: creates a new folder</li>
 * <li>ACTION_UPDATE_ROOM: updates an existing room</li>
 * <li>ACTION_UPDATE_FOLDER: updates an existing folder</li>
 * <li>ACTION_UPDATE_FILE: updates an existing file</li>
 * <li>ACTION_MARK_FAVORITE: marks or unmarks a node as favorite</li>
 * <li>ACTION_COPY_NODES: copies nodes to target node</li>
 * <li>ACTION_MOVE_NODES: moves nodes to target node</li>
 * <li>ACTION_DELETE_NODES: deletes nodes</li>
 * </ul>
 * <p><b>Extra Parameters:</b></p>
 * <table>
 * <tr><td>EXTRA_NODE_ID</td><td>Long</td><td></td></tr>
 * <tr><td>EXTRA_NODE_IDS</td><td>Long[]</td><td></td></tr>
 * <tr><td>EXTRA_TARGET_NODE_ID</td><td>Long</td><td></td></tr>
 * <tr><td>EXTRA_NAME</td><td>String</td><td></td></tr>
 * <tr><td>EXTRA_FAVORITE</td><td>Boolean</td><td></td></tr>
 * </table>
 * <p><b>Broadcasted Events:</b></p>
 * <ul>
 * <li>EVENT_ERROR</li>
 * <li>EVENT_SUCCESS</li>
 * </ul>
 * <p><b>Extra Parameters:</b></p>
 * <table>
 * <tr><td>EXTRA_ACTION</td><td>String</td><td></td></tr>
 * <tr><td>EXTRA_ERROR_CODE</td><td>Integer</td><td>Only useful on error broadcast</td></tr>
 * </table>
 */
public class NodeService extends IntentService
{

    /**
     * Intent Action Constants
     */
    public static final String ACTION_CREATE_ROOM    = "at.drei.cloud.action.CREATE_ROOM";
    /**
     * Each action maps to one handler in onHandleIntent, and the same string comes back as
     * EXTRA_ACTION in the broadcasts this action triggers.
     */
    public static final String ACTION_CREATE_FOLDER  = "at.drei.cloud.action.CREATE_FOLDER";
    public static final String ACTION_UPDATE_ROOM    = "at.drei.cloud.action.UPDATE_ROOM";
    public static final String ACTION_UPDATE_FOLDER  = "at.drei.cloud.action.UPDATE_FOLDER";
    public static final String ACTION_UPDATE_FILE    = "at.drei.cloud.action.UPDATE_FILE";
    public static final String ACTION_MARK_FAVORITE  = "at.drei.cloud.action.MARK_FAVORITE";
    public static final String ACTION_COPY_NODES     = "at.drei.cloud.action.COPY_NODES";
    public static final String ACTION_MOVE_NODES     = "at.drei.cloud.action.MOVE_NODES";
    public static final String ACTION_DELETE_NODES   = "at.drei.cloud.action.UPDATE_NODES";


    /**
     * Event Broadcast Constants
     */
    public static final String EVENT_ERROR   = "at.drei.cloud.event.NODE_ERROR";
    /**
     * Only copy and move send EVENT_SUCCESS. The other actions show success only through the
     * refetch they start, and every caught failure sends EVENT_ERROR.
     */
    public static final String EVENT_SUCCESS = "at.drei.cloud.event.NODE_SUCCESS";


    /**
     * Intent Extra Constants
     */
    public static final String EXTRA_ACTION           = "ACTION";
    /**
     * EXTRA_NODE_ID and EXTRA_NODE_IDS are reused in error broadcasts to name the node or nodes
     * that failed.
     */
    public static final String EXTRA_NODE_ID          = "NODE_ID";
    public static final String EXTRA_NODE_IDS         = "NODE_IDS";
    public static final String EXTRA_TARGET_NODE_ID   = "TARGET_NODE_ID";
    public static final String EXTRA_NAME             = "NAME";
    public static final String EXTRA_FAVORITE         = "FAVORITE";
    public static final String EXTRA_ERROR_CODE       = "ERROR_CODE";


    /**
     * Application
     */
    private DreiCloudApplication mApplication;

    /**
     * Node Data DAO
     */
    private NodeDataDao mNodeDao;


    /**
     * Constructor
     */
    public NodeService() {
        // IntentService runs each started intent on one worker thread, one after another, so the
        // blocking network calls below never overlap. The name passed here labels that thread.
        super(NodeService.class.getName());
    }

    /**
     * Every handler uses the application and the DAO, and both are set here before any intent is
     * handled.
     */
    @Override
    public void onCreate() {
        // call super method
        super.onCreate();

        // get application
        mApplication = (DreiCloudApplication)getApplication();

        // get node data dao from application
        mNodeDao = mApplication.getDatabase().nodeDataDao();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // get action from intent
        String action = intent.getAction();
        // A missing or unknown action throws on the worker thread instead of broadcasting
        // EVENT_ERROR, so listeners hear nothing for such intents.
        if (action == null) {
            // invalid action --> throw illegal state exception
            throw new IllegalStateException("Action missing!");
        }

        // handle specific intent
        switch (action) {
            case ACTION_CREATE_ROOM:
                // create room
                createRoom(intent);
                break;

            case ACTION_CREATE_FOLDER:
                // create folder
                createFolder(intent);
                break;

            case ACTION_UPDATE_ROOM:
                // update room
                updateRoom(intent);
                break;

            case ACTION_UPDATE_FOLDER:
                // update folder
                updateFolder(intent);
                break;

            case ACTION_UPDATE_FILE:
                // update file
                updateFile(intent);
                break;

            case ACTION_MARK_FAVORITE:
                // mark or unmark favorite
                markFavorite(intent);
                break;

            case ACTION_COPY_NODES:
                // copy nodes
                copyNodes(intent);
                break;

            case ACTION_MOVE_NODES:
                // move nodes
                moveNodes(intent);
                break;

            case ACTION_DELETE_NODES:
                // delete nodes
                deleteNodes(intent);
                break;

            default:
                // invalid action --> throw unsupported operation exception
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }


    /**
     * Create room
     *
     * @param intent intent
     */
    private void createRoom(Intent intent) {
        // get extras from intent
        long nodeId      = intent.getLongExtra(EXTRA_NODE_ID, 0L);
        // A missing EXTRA_NODE_ID reads as 0, and 0 creates the room with no parent, at the top
        // level.
        String nodeName  = intent.getStringExtra(EXTRA_NAME);

        // get current user
        UserData userData = mApplication.getUserData();

        // The current user's id is the only admin id sent with the new room. Only PelladexException
        // is caught, so any other exception leaves without an error broadcast. On success the
        // children of nodeId are refetched (0 for the top level).
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create room request (no parent for node id 0)
            CreateRoomRequest request = new CreateRoomRequest.Builder(nodeName)
                    .parentId(nodeId != 0L ? Long.valueOf(nodeId) : null)
                    .adminUserIds(ArrayUtils.toList(new long[]{userData.getId()}))
                    .build();

            // create room
            client.nodes().createRoom(request);

        } catch (PelladexException exception) {
            // room creation failed --> send error broadcast
            sendErrorBroadcast(ACTION_CREATE_ROOM, nodeId, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node children fetch
        executeNodeChildrenFetch(nodeId);
    }

    /**
     * Create folder
     *
     * @param intent intent
     */
    private void createFolder(Intent intent) {
        // get extras from intent
        long nodeId      = intent.getLongExtra(EXTRA_NODE_ID, 0L);
        // Unlike createRoom, nodeId goes to the folder request unchanged, so a missing extra sends
        // parent 0 rather than no parent.
        String nodeName  = intent.getStringExtra(EXTRA_NAME);

        // On success the parent's children are refetched. On failure only the error broadcast is
        // sent and nothing is refetched.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create folder request
            CreateFolderRequest request = new CreateFolderRequest.Builder(nodeId, nodeName)
                    .build();

            // create folder
            client.nodes().createFolder(request);

        } catch (PelladexException exception) {
            // folder creation failed --> send error broadcast
            sendErrorBroadcast(ACTION_CREATE_FOLDER, nodeId, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node children fetch
        executeNodeChildrenFetch(nodeId);
    }

    /**
     * Update room
     *
     * @param intent intent
     */
    private void updateRoom(Intent intent) {
        // get extras from intent
        long nodeId      = intent.getLongExtra(EXTRA_NODE_ID, 0L);
        // nodeId is the room being renamed, not its parent, and EXTRA_NAME is its new name.
        String nodeName  = intent.getStringExtra(EXTRA_NAME);

        // initialize room
        Node room;

        // The refetch after the try targets the returned room's parent, because a rename changes
        // that parent's child list. A null parent id, as for a top-level room, maps to 0.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create room update request
            UpdateRoomRequest request = new UpdateRoomRequest.Builder(nodeId)
                    .name(nodeName)
                    .build();

            // update room
            room = client.nodes().updateRoom(request);

        } catch (PelladexException exception) {
            // room update failed --> send error broadcast
            sendErrorBroadcast(ACTION_UPDATE_ROOM, nodeId, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node children fetch with parent id of returned node
        executeNodeChildrenFetch(room.getParentId() != null ? room.getParentId() : 0L);
    }

    /**
     * Update folder
     *
     * @param intent intent
     */
    private void updateFolder(Intent intent) {
        // get extras from intent
        long nodeId      = intent.getLongExtra(EXTRA_NODE_ID, 0L);
        // nodeId is the folder being renamed and EXTRA_NAME is its new name.
        String nodeName  = intent.getStringExtra(EXTRA_NAME);

        // initialize folder
        Node folder;

        // As in updateRoom, the returned folder's parent is refetched, with 0 when it has no
        // parent.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create folder update request
            UpdateFolderRequest request = new UpdateFolderRequest.Builder(nodeId)
                    .name(nodeName)
                    .build();

            // update folder
            folder = client.nodes().updateFolder(request);

        } catch (PelladexException exception) {
            // folder update failed --> send error broadcast
            sendErrorBroadcast(ACTION_UPDATE_FOLDER, nodeId, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node children fetch with parent id of returned node
        executeNodeChildrenFetch(folder.getParentId() != null ? folder.getParentId() : 0L);
    }


    /**
     * Update file
     *
     * @param intent intent
     */
    private void updateFile(Intent intent) {
        // get extras from intent
        long nodeId      = intent.getLongExtra(EXTRA_NODE_ID, 0L);
        // nodeId is the file being renamed and EXTRA_NAME is its new name.
        String nodeName  = intent.getStringExtra(EXTRA_NAME);

        // initialize file
        Node file;

        // The returned file's parent is refetched, with 0 when the file reports no parent.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create file update request
            UpdateFileRequest request = new UpdateFileRequest.Builder(nodeId)
                    .name(nodeName)
                    .build();

            // update file
            file = client.nodes().updateFile(request);

        } catch (PelladexException exception) {
            // file update failed --> send error broadcast
            sendErrorBroadcast(ACTION_UPDATE_FILE, nodeId, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node children fetch with parent id of returned node
        executeNodeChildrenFetch(file.getParentId() != null ? file.getParentId() : 0L);
    }


    /**
     * Mark favorite
     *
     * @param intent intent
     */
    private void markFavorite(Intent intent) {
        // get extras from intent
        long nodeId           = intent.getLongExtra(EXTRA_NODE_ID, 0L);
        // A missing EXTRA_FAVORITE reads as false, so the node gets unmarked.
        boolean markFavorite  = intent.getBooleanExtra(EXTRA_FAVORITE, false);

        // After either call the node itself is refetched with its children, not its parent's child
        // list.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // update node (mark)
            if (markFavorite) {
                client.nodes().markFavorite(nodeId);
            }

            // update node (unmark)
            else {
                client.nodes().unmarkFavorite(nodeId);
            }

        } catch (PelladexException exception) {
            // update failed --> send error broadcast
            sendErrorBroadcast(ACTION_MARK_FAVORITE, nodeId, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node fetch
        executeNodeFetch(nodeId);
    }


    /**
     * Copy nodes
     *
     * @param intent intent
     */
    private void copyNodes(Intent intent) {
        // get extras from intent
        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0L);
        // EXTRA_NODE_IDS must be present. The loop dereferences the array, and only
        // PelladexException is caught around it.
        long[] nodeIds    = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        // All ids go into one request, so a failure is broadcast with the whole array rather than
        // the single id that failed.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create copy nodes request builder
            CopyNodesRequest.Builder builder = new CopyNodesRequest.Builder(targetNodeId);

            // loop through node ids
            for (long nodeId : nodeIds) {
                // add source node to builder
                builder.addSourceNode(nodeId);
            }

            // build copy nodes request
            CopyNodesRequest request = builder.build();

            // copy nodes
            client.nodes().copyNodes(request);

        } catch (PelladexException exception) {
            // copy failed --> send error broadcast
            sendErrorBroadcast(ACTION_COPY_NODES, nodeIds, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // execute node children fetch
        executeNodeChildrenFetch(targetNodeId);

        // send success broadcast
        Intent result = new Intent(EVENT_SUCCESS);
        // Success is sent once the children fetch of the target is started, not once it has
        // finished, because startService only queues it.
        result.putExtra(EXTRA_ACTION, ACTION_COPY_NODES);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Move nodes
     *
     * @param intent intent
     */
    private void moveNodes(Intent intent) {
        // get extras from intent
        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0L);
        // EXTRA_NODE_IDS must be present, as in copyNodes.
        long[] nodeIds    = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        // After a move, each moved node is refetched with its children by its own id, instead of
        // refetching the target's children.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // create move nodes request builder
            MoveNodesRequest.Builder builder = new MoveNodesRequest.Builder(targetNodeId);

            // loop through node ids
            for (long nodeId : nodeIds) {
                // add source node to builder
                builder.addSourceNode(nodeId);
            }

            // build move nodes request
            MoveNodesRequest request = builder.build();

            // move nodes
            client.nodes().moveNodes(request);

        } catch (PelladexException exception) {
            // move failed --> send error broadcast
            sendErrorBroadcast(ACTION_MOVE_NODES, nodeIds, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // loop through node ids
        for (long nodeId : nodeIds) {
            // execute node fetch
            executeNodeFetch(nodeId);
        }

        // send success broadcast
        Intent result = new Intent(EVENT_SUCCESS);
        // As with copy, this fires before the queued fetches have run.
        result.putExtra(EXTRA_ACTION, ACTION_MOVE_NODES);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }


    /**
     * Delete nodes
     *
     * @param intent intent
     */
    private void deleteNodes(Intent intent) {
        // get extras from intent
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        // Local rows are deleted only after the server delete succeeded, so on failure the
        // database keeps them. No fetch and no success broadcast follow a delete.
        try {
            // get pelladex client
            PelladexClient client = mApplication.getPelladexClient();

            // build delete nodes request
            DeleteNodesRequest request = new DeleteNodesRequest.Builder(ArrayUtils.toList(nodeIds))
                    .build();

            // delete nodes
            client.nodes().deleteNodes(request);

        } catch (PelladexException exception) {
            // delete failed --> send error broadcast
            sendErrorBroadcast(ACTION_DELETE_NODES, nodeIds, DreiCloudResponseParser.fromPelladexException(exception));

            // finish
            return;
        }

        // delete nodes from local database
        mNodeDao.delete(ArrayUtils.toList(nodeIds));
    }


    /**
     * Send (error) broadcast for single node id
     *
     * @param action action id
     * @param nodeId node id causing the error
     * @param response pelladex cloud response code
     */
    private void sendErrorBroadcast(String action, long nodeId, DreiCloudResponseCode response) {
        // create intent
        Intent result = new Intent(EVENT_ERROR);
        // The single-id variant puts EXTRA_NODE_ID, so receivers must read the id key that matches
        // the action.
        result.putExtra(EXTRA_ACTION, action);
        result.putExtra(EXTRA_NODE_ID, nodeId);
        // Only the numeric code travels in the intent, and receivers rebuild DreiCloudResponseCode
        // from it.
        result.putExtra(EXTRA_ERROR_CODE, response.getNumber());

        // send broadcast
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Send (error) broadcast for set of node ids
     *
     * @param action action id
     * @param nodeIds node ids causing the error
     * @param response pelladex cloud response code
     */
    private void sendErrorBroadcast(String action, long[] nodeIds, DreiCloudResponseCode response) {
        // create intent
        Intent result = new Intent(EVENT_ERROR);
        // The array variant is used by copy, move and delete, and puts EXTRA_NODE_IDS instead of
        // EXTRA_NODE_ID.
        result.putExtra(EXTRA_ACTION, action);
        result.putExtra(EXTRA_NODE_IDS, nodeIds);
        result.putExtra(EXTRA_ERROR_CODE, response.getNumber());

        // send broadcast
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }


    /**
     * Starts node fetch service
     *
     * @param nodeId node id (node and children get fetched)
     */
    private void executeNodeFetch(long nodeId) {
        // create intent
        Intent intent = new Intent(this, NodeFetchService.class);
        // The action and extra keys are literals, not constants of this class. They must match
        // what NodeFetchService reads.
        intent.setAction("at.drei.cloud.action.FETCH_NODE");
        intent.putExtra("NODE_ID", nodeId);
        // RECURSIVE true asks for the node and its children, per this method's contract.
        intent.putExtra("RECURSIVE", true);

        // start service
        startService(intent);
    }

    /**
     * Starts node children fetch service
     *
     * @param nodeId node id (children get fetched)
     */
    private void executeNodeChildrenFetch(long nodeId) {
        // create intent
        Intent intent = new Intent(this, NodeFetchService.class);
        // Only the children of nodeId are fetched, and callers pass 0 when there is no parent.
        intent.setAction("at.drei.cloud.action.FETCH_CHILDREN");
        intent.putExtra("NODE_ID", nodeId);

        // start service
        startService(intent);
    }

}
