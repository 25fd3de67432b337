package at.drei.cloud.service.node;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import at.drei.cloud.service.DreiCloudResponseCode;

/**
 * Starts NodeService with intents and turns its broadcasts back into Listener calls. The receiver
 * is built at construction but is registered only while a listener is set.
 */
public class NodeServiceAdapter
{

    /**
     * Context
     */
    private Context mContext;


    /**
     * Node service error/success listener
     */
    private Listener mListener;


    /**
     * Broadcast receiver
     */
    private BroadcastReceiver mReceiver;


    /**
     * Indicates if broadcast receiver is already registered
     */
    private boolean mIsReceiverRegistered = false;


    /**
     * Constructor
     *
     * @param context context
     */
    public NodeServiceAdapter(Context context) {
        // set context
        mContext = context;

        // init broadcast receiver
        mReceiver = new BroadcastReceiver() {
            // The receiver is registered without a handler, so this and every listener callback
            // run on the main thread.
            @Override
            public void onReceive(Context context, Intent intent) {
                // handle broadcasts
                handleBroadcast(intent);
            }
        };
    }


    /**
     * Set a node service error/success listener
     *
     * @param listener node error/success listener
     */
    public void setListener(Listener listener) {
        // Passing null is the only way to unregister, and the owner must do so before mContext
        // ends or the registration outlives it. Setting a new listener while one is set only swaps
        // it. On null, unregistering comes before clearing, so no broadcast reaches a null
        // listener.
        if (listener != null) {
            // set listener
            mListener = listener;

            // register broadcast receiver
            registerReceiver();
        } else {
            // unregister broadcast receiver
            unregisterReceiver();

            // remove listener
            mListener = null;
        }
    }


    /**
     * Register broadcast receiver
     */
    private void registerReceiver() {
        // do nothing if receiver already registered
        if (mIsReceiverRegistered) {
            // This flag keeps the receiver registered at most once per adapter.
            return;
        }

        // create intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(NodeService.EVENT_SUCCESS);
        filter.addAction(NodeService.EVENT_ERROR);
        // sendBroadcast is global, so this listener also hears the results of requests started by
        // other adapters or components.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }

        // set receiver registered
        mIsReceiverRegistered = true;
    }

    /**
     * Unregister broadcast receiver
     */
    private void unregisterReceiver() {
        // do nothing if receiver not registered
        if (!mIsReceiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The flag guards against that, and it is cleared before the call.
            return;
        }

        // set receiver not registered
        mIsReceiverRegistered = false;

        // unregister receiver
        mContext.unregisterReceiver(mReceiver);
    }


    /**
     * Handle node service error/success broadcasts
     *
     * @param broadcast broadcast intent
     */
    private void handleBroadcast(Intent broadcast) {
        // get action
        String broadcastAction = broadcast.getAction();
        if (broadcastAction == null) {
            return;
        }

        // handle specific intent
        switch (broadcastAction) {
            // For success only the action extra is read, and node ids are not passed on.
            case NodeService.EVENT_SUCCESS:
                // get extras from intent
                String successAction = broadcast.getStringExtra(NodeService.EXTRA_ACTION);

                // handle specific action
                handleSuccessBroadcast(successAction, broadcast);

                // stop
                break;

            // Error broadcasts also carry EXTRA_NODE_ID or EXTRA_NODE_IDS, but the listener
            // receives only the action and code.
            case NodeService.EVENT_ERROR:
                // get extras from intent
                String errorAction                   = broadcast.getStringExtra(NodeService.EXTRA_ACTION);
                // A missing code is passed to getErrorCode as 0.
                DreiCloudResponseCode errorResponse  = DreiCloudResponseCode.getErrorCode(broadcast.getIntExtra(NodeService.EXTRA_ERROR_CODE, 0));

                // handle specific action
                handleErrorBroadcast(errorAction, errorResponse);

                // stop
                break;
        }
    }


    /**
     * Handles node service success broadcasts
     *
     * @param action node service action
     * @param broadcast success intent
     */
    private void handleSuccessBroadcast(String action, Intent broadcast) {
        if (action == null) {
            return;
        }
        // handle specific action
        switch (action) {
            // NodeService sends EVENT_SUCCESS only from copyNodes and moveNodes, so the remaining
            // cases need another sender. Actions without a case are dropped silently.
            case NodeService.ACTION_CREATE_ROOM:
                // call on create room success on listener
                mListener.onCreateRoomSuccess();

                // stop
                break;

            case NodeService.ACTION_CREATE_FOLDER:
                // call on create folder success on listener
                mListener.onCreateFolderSuccess();

                // stop
                break;

            case NodeService.ACTION_UPDATE_ROOM:
                // call on update room success on listener
                mListener.onUpdateRoomSuccess();

                // stop
                break;

            case NodeService.ACTION_UPDATE_FOLDER:
                // call on update folder success on listener
                mListener.onUpdateFolderSuccess();

                // stop
                break;

            case NodeService.ACTION_UPDATE_FILE:
                // call on update file success on listener
                mListener.onUpdateFileSuccess();

                // stop
                break;

            case NodeService.ACTION_MARK_FAVORITE:
                // call on mark favorite success on listener
                mListener.onMarkFavoriteSuccess();

                // stop
                break;

            case NodeService.ACTION_COPY_NODES:
                // call on copy nodes success on listener
                mListener.onCopyNodesSuccess();

                // stop
                break;

            case NodeService.ACTION_MOVE_NODES:
                // call on move nodes success on listener
                mListener.onMoveNodesSuccess();

                // stop
                break;

            case NodeService.ACTION_DELETE_NODES:
                // call on delete nodes success on listener
                mListener.onDeleteNodesSuccess();

                // stop
                break;
        }
    }

    /**
     * Handles node service error broadcasts
     *
     * @param action node service action
     * @param code pelladex cloud error
     */
    private void handleErrorBroadcast(String action, DreiCloudResponseCode code) {
        if (action == null) {
            return;
        }
        // handle specific action
        switch (action) {
            // Any NodeService action can arrive here with its code. An unknown action is dropped
            // without a callback.
            case NodeService.ACTION_CREATE_ROOM:
                // call on create room error on listener
                mListener.onCreateRoomError(code);

                // stop
                break;

            case NodeService.ACTION_CREATE_FOLDER:
                // call on create folder error on listener
                mListener.onCreateFolderError(code);

                // stop
                break;

            case NodeService.ACTION_UPDATE_ROOM:
                // call on update room error on listener
                mListener.onUpdateRoomError(code);

                // stop
                break;

            case NodeService.ACTION_UPDATE_FOLDER:
                // call on update folder error on listener
                mListener.onUpdateFolderError(code);

                // stop
                break;

            case NodeService.ACTION_UPDATE_FILE:
                // call on update file error on listener
                mListener.onUpdateFileError(code);

                // stop
                break;

            case NodeService.ACTION_MARK_FAVORITE:
                // call on mark favorite error on listener
                mListener.onMarkFavoriteError(code);

                // stop
                break;

            case NodeService.ACTION_COPY_NODES:
                // call on copy nodes error on listener
                mListener.onCopyNodesError(code);

                // stop
                break;

            case NodeService.ACTION_MOVE_NODES:
                // call on move nodes error on listener
                mListener.onMoveNodesError(code);

                // stop
                break;

            case NodeService.ACTION_DELETE_NODES:
                // call on delete nodes error on listener
                mListener.onDeleteNodesError(code);

                // stop
                break;
        }
    }


    /**
     * Create room
     *
     * @param nodeId parent node id
     * @param nodeName room name
     */
    public void createRoom(long nodeId, String nodeName) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // nodeId 0 creates a top-level room. The call returns at once, and the result arrives
        // later through the listener, if one is set.
        intent.setAction(NodeService.ACTION_CREATE_ROOM);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, nodeName);

        // start node service
        mContext.startService(intent);
    }

    /**
     * Create folder
     *
     * @param nodeId parent node id
     * @param nodeName folder name
     */
    public void createFolder(long nodeId, String nodeName) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // nodeId is the parent of the new folder and is sent unchanged, including 0.
        intent.setAction(NodeService.ACTION_CREATE_FOLDER);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, nodeName);

        // start node service
        mContext.startService(intent);
    }

    /**
     * Update room
     *
     * @param nodeId node id
     * @param nodeName node name
     */
    public void updateRoom(long nodeId, String nodeName) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // nodeId is the room to rename, not its parent.
        intent.setAction(NodeService.ACTION_UPDATE_ROOM);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, nodeName);

        // start node service
        mContext.startService(intent);
    }

    /**
     * Update folder
     *
     * @param nodeId node id
     * @param nodeName node name
     */
    public void updateFolder(long nodeId, String nodeName) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_FOLDER);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, nodeName);

        // start node service
        mContext.startService(intent);
    }

    /**
     * Update file
     *
     * @param nodeId node id
     * @param nodeName node name
     */
    public void updateFile(long nodeId, String nodeName) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_FILE);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_NAME, nodeName);

        // start node service
        mContext.startService(intent);
    }


    /**
     * Mark node as favorite
     *
     * @param nodeId node id
     * @param mark mark or unmark node as favorite
     */
    public void markNodeFavorite(long nodeId, boolean mark) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // mark false unmarks the node.
        intent.setAction(NodeService.ACTION_MARK_FAVORITE);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_FAVORITE, mark);

        // start node service
        mContext.startService(intent);
    }


    /**
     * Copy nodes
     *
     * @param targetNodeId target node id
     * @param nodeIds source node ids to be copied
     */
    public void copyNode(long targetNodeId, long[] nodeIds) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // All ids go in one request. A failure is reported once for the whole array, and success
        // fires once.
        intent.setAction(NodeService.ACTION_COPY_NODES);
        intent.putExtra(NodeService.EXTRA_TARGET_NODE_ID, targetNodeId);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);

        // start node service
        mContext.startService(intent);
    }

    /**
     * Move nodes
     *
     * @param targetNodeId target node id
     * @param nodeIds source node ids to be moved
     */
    public void moveNode(long targetNodeId, long[] nodeIds) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // As with copy, one request carries all ids, and the moved nodes themselves are refetched
        // afterwards.
        intent.setAction(NodeService.ACTION_MOVE_NODES);
        intent.putExtra(NodeService.EXTRA_TARGET_NODE_ID, targetNodeId);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);

        // start node service
        mContext.startService(intent);
    }


    /**
     * Delete nodes
     *
     * @param nodeIds node ids to be deleted
     */
    public void deleteNodes(long[] nodeIds) {
        // build node service intent
        Intent intent = new Intent(mContext, NodeService.class);
        // On success the nodes are also removed from the local database, but NodeService sends no
        // success broadcast for this action.
        intent.setAction(NodeService.ACTION_DELETE_NODES);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);

        // start node service
        mContext.startService(intent);
    }


    /**
     * Node service error/success listener
     */
    public interface Listener
    {

        /**
         * Called when create room request successful
         */
        void onCreateRoomSuccess();

        /**
         * Called when create room request not successful
         * @param code pelladex cloud error
         */
        void onCreateRoomError(DreiCloudResponseCode code);

        /**
         * Called when create folder request successful
         */
        void onCreateFolderSuccess();

        /**
         * Called when create folder request not successful
         * @param code pelladex cloud error
         */
        void onCreateFolderError(DreiCloudResponseCode code);

        /**
         * Called when update room request successful
         */
        void onUpdateRoomSuccess();

        /**
         * Called when update room request not successful
         * @param code pelladex cloud error
         */
        void onUpdateRoomError(DreiCloudResponseCode code);

        /**
         * Called when update folder request successful
         */
        void onUpdateFolderSuccess();

        /**
         * Called when update folder request not successful
         * @param code pelladex cloud error
         */
        void onUpdateFolderError(DreiCloudResponseCode code);

        /**
         * Called when update file request successful
         */
        void onUpdateFileSuccess();

        /**
         * Called when update file request not successful
         * @param code pelladex cloud error
         */
        void onUpdateFileError(DreiCloudResponseCode code);

        /**
         * Called when mark favorite request successful
         */
        void onMarkFavoriteSuccess();

        /**
         * Called when mark favorite request not successful
         * @param code pelladex cloud error
         */
        void onMarkFavoriteError(DreiCloudResponseCode code);

        /**
         * Called when copy nodes request successful
         */
        void onCopyNodesSuccess();

        /**
         * Called when copy nodes request not successful
         * @param code pelladex cloud error
         */
        void onCopyNodesError(DreiCloudResponseCode code);

        /**
         * Called when move nodes request successful
         */
        void onMoveNodesSuccess();

        /**
         * Called when move nodes request not successful
         * @param code pelladex cloud error
         */
        void onMoveNodesError(DreiCloudResponseCode code);

        /**
         * Called when delete nodes request successful
         */
        void onDeleteNodesSuccess();

        /**
         * Called when delete nodes request not successful
         * @param code pelladex cloud error
         */
        void onDeleteNodesError(DreiCloudResponseCode code);

    }

}
