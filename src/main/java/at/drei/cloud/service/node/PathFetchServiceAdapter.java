/*
 * Client-side wrapper for PathFetchService: fetchPath sends an ACTION_FETCH_PATH intent, and a
 * receiver, registered only while a listener is set, turns the success and error broadcasts into
 * Listener calls that carry the requested path. Several requests can be in flight at once, so
 * listeners use the path to match results to requests.
 */
package at.drei.cloud.service.node;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import at.drei.cloud.model.PathNodeData;
import at.drei.cloud.service.DreiCloudResponseCode;

import java.util.List;

public class PathFetchServiceAdapter
{
    private Context mContext;

    private boolean mIsReceiverRegistered = false;
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleBroadcast(intent);
        }
    };

    public PathFetchServiceAdapter(Context context)
    {
        mContext = context;
    }

    // MARK: Listener handling
    private PathFetchServiceAdapter.Listener mListener;

    public void setListener(PathFetchServiceAdapter.Listener listener)
    {
        if (listener != null)
        {
            // A non-null listener replaces the current one and registers the receiver once; null
            // unregisters first.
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
        filter.addAction(PathFetchService.EVENT_SUCCESS);
        filter.addAction(PathFetchService.EVENT_ERROR);
        // From API 33 on, a receiver must declare whether it is exported; not exported keeps out
        // broadcasts from other apps.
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

        // The flag is cleared before the call.
        mIsReceiverRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    private void handleBroadcast(Intent intent)
    {
        final String action = intent.getAction();
        // Read for both events; on success no code extra is present, so it is derived from 0 and
        // not used.
        final DreiCloudResponseCode code = DreiCloudResponseCode.getErrorCode(intent.getIntExtra(PathFetchService.EXTRA_ERROR_CODE, 0));
        final String path = intent.getStringExtra(PathFetchService.EXTRA_PATH);

        switch (action)
        {
            case PathFetchService.EVENT_SUCCESS:
            {
                // The node list sent by sendCompletedBroadcast, in the service's order.
                List<PathNodeData> nodes = intent.getParcelableArrayListExtra(PathFetchService.EXTRA_PATH_NODES);
                mListener.onPathFetchSuccess(path, nodes);
                break;
            }
            case PathFetchService.EVENT_ERROR:
                mListener.onPathFetchError(path, code);
                break;
            default:
                break;
        }
    }

    // MARK: Requests

    /** Starts the node path fetch. */
    public void fetchPath(String path)
    {
        Intent intent = new Intent(mContext, PathFetchService.class);
        intent.setAction(PathFetchService.ACTION_FETCH_PATH);
        intent.putExtra(PathFetchService.EXTRA_PATH, path);
        mContext.startService(intent);
    }

    // MARK: Event handling

    public interface Listener
    {
        void onPathFetchSuccess(String path, List<PathNodeData> pathNodes);

        void onPathFetchError(String path, DreiCloudResponseCode code);
    }
}
