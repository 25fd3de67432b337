/*
 * Gives UI code a small client for DownloadService. The download and cancel methods send start
 * intents carrying the node id, plus a target URI for external downloads. setListener registers a
 * receiver that turns the service's package-scoped events back into Listener calls. Registering
 * and unregistering are guarded by a flag, so repeated setListener calls, with a listener or with
 * null, register or unregister at most once.
 */
package at.drei.cloud.service.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import at.drei.cloud.service.DreiCloudResponseCode;

public class DownloadServiceAdapter {

    public interface Listener {
        void onDownloadCreated(long nodeId);
        void onDownloadStarted(long nodeId, long bytesTotal);
        void onDownloadRunning(long nodeId, long bytesRead, long bytesTotal);
        void onDownloadFinished(long nodeId, long bytesTotal);
        void onDownloadCanceled(long nodeId);
        void onDownloadFailed(long nodeId, DreiCloudResponseCode errorCode);
    }

    private Context mContext;
    private Listener mListener;
    private boolean mIsReceiverRegistered = false;

    public DownloadServiceAdapter(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        // A new non-null listener replaces the old one without registering the receiver a second
        // time.
        if (listener != null) {
            mListener = listener;

            registerReceiver();
        } else {
            // Unregisters before clearing the listener, so the receiver stops receiving events
            // before mListener becomes null.
            unregisterReceiver();

            mListener = null;
        }
    }

    private void registerReceiver() {
        if (mIsReceiverRegistered) return;

        // Register to receive the download events of DownloadService
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.EVENT_CREATED);
        filter.addAction(DownloadService.EVENT_STARTED);
        filter.addAction(DownloadService.EVENT_PROGRESS);
        filter.addAction(DownloadService.EVENT_FINISHED);
        filter.addAction(DownloadService.EVENT_CANCELED);
        filter.addAction(DownloadService.EVENT_FAILED);

        // From API 33 a runtime receiver must state whether it is exported; not exported means
        // only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }

        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (!mIsReceiverRegistered) return;

        mIsReceiverRegistered = false;

        mContext.unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();

        // Extras an event lacks read as 0. For example, the service never puts a byte total in
        // EVENT_FINISHED, so onDownloadFinished always gets 0 there.
        long nodeId = intent.getLongExtra(DownloadService.EXTRA_NODE_ID, 0);
        long bytesRead = intent.getLongExtra(DownloadService.EXTRA_BYTES_READ, 0);
        long bytesTotal = intent.getLongExtra(DownloadService.EXTRA_BYTES_TOTAL, 0);

        switch (action) {
            case DownloadService.EVENT_CREATED:
                mListener.onDownloadCreated(nodeId);
                break;
            case DownloadService.EVENT_STARTED:
                mListener.onDownloadStarted(nodeId, bytesTotal);
                break;
            case DownloadService.EVENT_PROGRESS:
                mListener.onDownloadRunning(nodeId, bytesRead, bytesTotal);
                break;
            case DownloadService.EVENT_FINISHED:
                mListener.onDownloadFinished(nodeId, bytesTotal);
                break;
            case DownloadService.EVENT_CANCELED:
                mListener.onDownloadCanceled(nodeId);
                break;
            case DownloadService.EVENT_FAILED:
                // A missing code reads as 0 before getErrorCode maps it to a response code.
                int errorCode = intent.getIntExtra(DownloadService.EXTRA_ERROR_CODE, 0);
                mListener.onDownloadFailed(nodeId, DreiCloudResponseCode.getErrorCode(errorCode));
                break;
        }
    }

    /**
     * Only sends a start intent; results come back through the broadcasts above, and a node
     * already in the cache answers at once with EVENT_FINISHED.
     */
    public void downloadFile(long nodeId) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD);
        intent.putExtra(DownloadService.EXTRA_NODE_ID, nodeId);

        mContext.startService(intent);
    }

    public void downloadFileExternal(long nodeId, Uri uri) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD_EXTERNAL);
        intent.putExtra(DownloadService.EXTRA_NODE_ID, nodeId);
        intent.setData(uri);

        mContext.startService(intent);
    }

    /**
     * A node id of 0 makes the service cancel every download.
     */
    public void cancelFileDownload(long nodeId) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra(DownloadService.EXTRA_NODE_ID, nodeId);

        mContext.startService(intent);
    }
}
