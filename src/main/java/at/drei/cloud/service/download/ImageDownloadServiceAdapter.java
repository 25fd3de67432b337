/*
 * Gives UI code a client-side handle on ImageDownloadService. downloadImage and
 * cancelImageDownload send start intents holding an action and a node id. A broadcast receiver
 * turns the service's started, finished, canceled and failed broadcasts into Listener calls.
 * Setting a non-null listener registers that receiver once, and setting null unregisters it and
 * drops the listener.
 */
package at.drei.cloud.service.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import at.drei.cloud.service.DreiCloudResponseCode;

public class ImageDownloadServiceAdapter {
    private Context mContext;
    /**
     * Keeps registration to one at a time, since Context.unregisterReceiver throws for a receiver
     * that is not registered.
     */
    private boolean mIsReceiverRegistered = false;
    private Listener mListener;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    public ImageDownloadServiceAdapter(Context context) {
        mContext = context;
    }

    /**
     * Swapping one non-null listener for another keeps the single registration and only changes
     * the target.
     */
    public void setListener(Listener listener) {
        if (listener != null) {
            // register for notifications
            mListener = listener;
            registerReceiver();
        } else {
            // release any receivers
            unregisterReceiver();
            mListener = null;
        }
    }

    private void registerReceiver() {
        if (mIsReceiverRegistered) {
            return;
        }

        // build intent filter
        IntentFilter intentFilter = new IntentFilter();
        // EVENT_CREATED is not added, so task creation never reaches the listener.
        intentFilter.addAction(ImageDownloadService.EVENT_STARTED);
        intentFilter.addAction(ImageDownloadService.EVENT_FINISHED);
        intentFilter.addAction(ImageDownloadService.EVENT_CANCELED);
        intentFilter.addAction(ImageDownloadService.EVENT_FAILED);

        // register receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, intentFilter);
        }
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (!mIsReceiverRegistered) {
            return;
        }

        // unregister receiver
        mIsReceiverRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    private void handleBroadcast(Intent intent) {
        final String action = intent.getAction();
        // A missing id would read as 0, but the service always puts the node id.
        final long nodeId = intent.getLongExtra(ImageDownloadService.EXTRA_NODE_ID, 0);
        switch (action) {
            case ImageDownloadService.EVENT_STARTED:
                mListener.onImageDownloadStarted(nodeId);
                break;

            case ImageDownloadService.EVENT_FINISHED:
                mListener.onImageDownloadFinished(nodeId);
                break;

            case ImageDownloadService.EVENT_CANCELED:
                mListener.onImageDownloadCanceled(nodeId);
                break;

            case ImageDownloadService.EVENT_FAILED:
                // A missing code reads as 0 before being mapped back. The service puts the number
                // of its failure code here.
                final int errorCodeNumber = intent.getIntExtra(ImageDownloadService.EXTRA_ERROR_CODE, 0);
                DreiCloudResponseCode errorCode = DreiCloudResponseCode.getErrorCode(errorCodeNumber);
                mListener.onImageDownloadFailed(nodeId, errorCode);
                break;
        }
    }

    public void downloadImage(long nodeId) {
        Intent intent = new Intent(mContext, ImageDownloadService.class);
        intent.setAction(ImageDownloadService.ACTION_DOWNLOAD);
        intent.putExtra(ImageDownloadService.EXTRA_NODE_ID, nodeId);
        // The result arrives later as a broadcast. A node already tracked in the cache is answered
        // with finished and does not start a download.
        mContext.startService(intent);
    }

    public void cancelImageDownload(long nodeId) {
        Intent intent = new Intent(mContext, ImageDownloadService.class);
        intent.setAction(ImageDownloadService.ACTION_CANCEL);
        // A node id of 0 cancels every running download in the service.
        intent.putExtra(ImageDownloadService.EXTRA_NODE_ID, nodeId);
        mContext.startService(intent);
    }

    public interface Listener {
        void onImageDownloadStarted(long nodeId);

        void onImageDownloadFinished(long nodeId);

        void onImageDownloadCanceled(long nodeId);

        void onImageDownloadFailed(long nodeId, DreiCloudResponseCode errorCode);
    }
}
