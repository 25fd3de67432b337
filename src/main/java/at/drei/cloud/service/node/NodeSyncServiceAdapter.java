/*
 * Client-side wrapper for NodeSyncService: syncNodes sends an ACTION_SYNC intent, and a receiver,
 * registered only while a listener is set, turns the service's error broadcasts into
 * Listener.onNodeSyncError calls. setListener controls the receiver's lifetime, so a caller sets a
 * listener before it needs events and clears it with null to unregister.
 */
package at.drei.cloud.service.node;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import at.drei.cloud.service.DreiCloudResponseCode;

public class NodeSyncServiceAdapter
{
    private Context mContext;

    /**
     * Keeps registerReceiver and unregisterReceiver from registering twice or unregistering a
     * receiver that is not registered.
     */
    private boolean mIsReceiverRegistered = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleBroadcast(intent);
        }
    };

    public NodeSyncServiceAdapter(Context context)
    {
        mContext = context;
    }

    // MARK: Listener handling
    private NodeSyncServiceAdapter.Listener mListener;

    /**
     * A non-null listener replaces the current one and registers the receiver once; null
     * unregisters it first and then drops the listener.
     */
    public void setListener(NodeSyncServiceAdapter.Listener listener)
    {
        if (listener != null)
        {
            mListener = listener;
            registerReceiver();
        }
        else
        {
            unregisterReceiver();
            mListener = null;
        }
    }

    private void registerReceiver()
    {
        if (mIsReceiverRegistered)
        {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(NodeSyncService.EVENT_ERROR);
        // From API 33 on, a receiver must declare whether it is exported; not exported means only
        // broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mContext.registerReceiver(mReceiver, filter);
        }
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver()
    {
        if (!mIsReceiverRegistered)
        {
            return;
        }

        mIsReceiverRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    private void handleBroadcast(Intent intent)
    {
        final String action = intent.getAction();
        // A missing extra yields 0, which is passed to getErrorCode.
        final DreiCloudResponseCode code = DreiCloudResponseCode.getErrorCode(intent.getIntExtra(NodeSyncService.EXTRA_ERROR_CODE, 0));

        switch(action) {
            case NodeSyncService.EVENT_ERROR:
                // The node id extra is not read here; only the code reaches the listener.
                mListener.onNodeSyncError(code);
                break;
            default:
                break;
        }
    }

    // MARK: Requests

    /** Starts the node synchronization if it isn't already running and the timeout has exceeded
     *  or if it is triggered manually. */
    public void syncNodes(boolean forced)
    {
        // Goes through onStartCommand, where the interval check and the one-thread rule apply.
        Intent intent = new Intent(mContext, NodeSyncService.class);
        intent.setAction(NodeSyncService.ACTION_SYNC);
        intent.putExtra(NodeSyncService.EXTRA_FORCE, forced);
        mContext.startService(intent);
    }

    // MARK: Event handling

    public interface Listener
    {
        void onNodeSyncError(DreiCloudResponseCode code);
    }

}
