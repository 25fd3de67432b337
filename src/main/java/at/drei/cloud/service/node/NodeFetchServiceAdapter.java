/*
 * Gives UI code a listener front end to NodeFetchService. Fetch requests go out as service intents
 * with thumbnail creation on and no recursion flag. The service's success and error broadcasts
 * come back through a receiver registered on the stored context and are handed to the listener. A
 * non-null listener registers the receiver once, and a null listener unregisters it, so callers
 * should clear the listener before their context goes away to avoid leaking the receiver.
 */
package at.drei.cloud.service.node;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import at.drei.cloud.service.DreiCloudResponseCode;

/**
 * Node fetch service adapter.
 */
public class NodeFetchServiceAdapter {

    // Context
    private Context mContext;

    // Listener
    public interface Listener {

        /**
         * Called from the receiver's onReceive, on the context's main thread.
         */
        void onNodeFetchSuccess(long nodeId);
        void onNodeFetchError(long nodeId, DreiCloudResponseCode code);
    }

    // Listener data
    private boolean mIsReceiverRegistered = false;
    /**
     * Non-null whenever the receiver is registered, which handleBroadcast relies on.
     */
    private Listener mListener;

    // Broadcast receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    //************************************
    // Public methods
    //************************************

    public NodeFetchServiceAdapter(Context context){
        mContext = context;
    }

    public void setListener(Listener listener){

        // Set listener
        if(listener != null){
            // Replacing one listener with another keeps the existing registration; only the
            // reference changes.
            mListener = listener;
            registerReceiver();

            // Unregister listener
        }else{
            // The receiver is unregistered first, so no broadcast can reach it after the listener
            // is cleared.
            unregisterReceiver();
            mListener = null;
        }
    }

    //************************************
    // Private methods
    //************************************

    private void registerReceiver(){

        // Prevents registering the same receiver twice when setListener is called repeatedly.
        if(mIsReceiverRegistered){
            return;
        }

        // Register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(NodeFetchService.EVENT_SUCCESS);
        filter.addAction(NodeFetchService.EVENT_ERROR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is marked not exported, so broadcasts from other
            // apps do not reach it; older versions lack this flag.
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver(){

        if(!mIsReceiverRegistered){
            return;
        }

        // Unregister receiver
        mIsReceiverRegistered = false;
        // The flag is cleared first, so even if this call throws, a later registration is not
        // blocked.
        mContext.unregisterReceiver(mReceiver);
    }

    private void handleBroadcast(Intent intent){

        // Get action
        String action = intent.getAction();

        // Success broadcasts carry no code, so this reads 0 and maps it anyway; only the error
        // branch uses the result.
        int errorCode = intent.getIntExtra(NodeFetchService.EXTRA_ERROR_CODE, 0);
        DreiCloudResponseCode code = DreiCloudResponseCode.getErrorCode(errorCode);

        // Get node id
        long nodeId = intent.getLongExtra(NodeFetchService.EXTRA_NODE_ID, 0);

        // Handle events
        switch(action){
            case NodeFetchService.EVENT_ERROR:
                // Only the two actions in the filter arrive here; anything else would be ignored.
                mListener.onNodeFetchError(nodeId, code);
                break;
            case NodeFetchService.EVENT_SUCCESS:
                mListener.onNodeFetchSuccess(nodeId);
                break;
        }
    }

    //************************************
    // Public methods
    //************************************

    public void fetchNode(long nodeId){
        Intent intent = new Intent(mContext, NodeFetchService.class);
        intent.setAction(NodeFetchService.ACTION_FETCH_NODE);
        intent.putExtra(NodeFetchService.EXTRA_NODE_ID, nodeId);
        // Without EXTRA_RECURSIVE the service still expands a fetched folder's whole subtree, but
        // not a room's.
        intent.putExtra(NodeFetchService.EXTRA_CREATE_THUMBNAILS, true);
        mContext.startService(intent);
    }

    public void fetchChildNodes(long nodeId){
        Intent intent = new Intent(mContext, NodeFetchService.class);
        intent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
        // Non-recursive, so only the direct children of nodeId are refreshed, with thumbnails
        // requested for that list.
        intent.putExtra(NodeFetchService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeFetchService.EXTRA_CREATE_THUMBNAILS, true);
        mContext.startService(intent);
    }

}
