package at.drei.cloud.service.upload;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import at.drei.cloud.service.DreiCloudResponseCode;

import java.util.ArrayList;

/**
 * A convenient adapter for interaction with {@link UploadService}.
 */
public class UploadServiceAdapter {

    /**
     * The receiver is registered against this context until setListener(null) is called.
     */
    private Context mContext;
    private Listener mListener;
    private boolean mIsReceiverRegistered = false;
    /**
     * The same instance must be passed to both register and unregister, so it is created once per
     * adapter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            handleBroadcast(intent);
        }
    };


    public UploadServiceAdapter(final Context context) {
        mContext = context;
    }

    /**
     * A listener that is informed about upload progress and errors.
     */
    public interface Listener {

        /**
         * An upload was created.
         *
         * @param uploadId      id of the upload
         * @param batchId       id of the batch to which the current upload belongs
         * @param itemNum       current position (item No.) of this upload in its batch
         * @param totalItems    total number of items in the batch
         */
        void onUploadCreated(int uploadId, int batchId, int itemNum, int totalItems);

        /**
         * An upload has been started.
         *
         * @param uploadId      id of the upload
         * @param batchId       id of the batch to which the current upload belongs
         * @param itemNum       current position (item No.) of this upload in its batch
         * @param totalItems    total number of items in the batch
         * @param fileName      name of the file
         * @param bytesTotal    total size of the upload in bytes
         */
        void onUploadStarted(int uploadId, int batchId, int itemNum, int totalItems,
                             String fileName, long bytesTotal);

        /**
         * The upload is running.
         *
         * @param uploadId      id of the upload
         * @param batchId       id of the batch to which the current upload belongs
         * @param itemNum       current position (item No.) of this upload in its batch
         * @param totalItems    total number of items in the batch
         * @param fileName      name of the file
         * @param bytesSent     bytes already sent to remote
         * @param bytesTotal    total size of the upload in bytes
         */
        void onUploadRunning(int uploadId, int batchId, int itemNum, int totalItems,
                             String fileName, long bytesSent, long bytesTotal);

        /**
         * An upload has been finished successfully.
         *
         * @param uploadId      id of the upload
         * @param batchId       id of the batch to which the current upload belongs
         * @param itemNum       current position (item No.) of this upload in its batch
         * @param totalItems    total number of items in the batch
         * @param fileName      name of the file
         * @param bytesTotal    total size of the upload in bytes
         */
        void onUploadFinished(int uploadId, int batchId, int itemNum, int totalItems,
                              String fileName, long bytesTotal);

        /**
         * An upload has been canceled.
         *
         * @param uploadId      id of the upload
         * @param batchId       id of the batch to which the current upload belongs
         * @param itemNum       current position (item No.) of this upload in its batch
         * @param totalItems    total number of items in the batch
         * @param fileName      name of the file
         */
        void onUploadCanceled(int uploadId, int batchId, int itemNum, int totalItems,
                              String fileName);

        /**
         * An upload has failed.
         *
         * @param uploadId      id of the upload
         * @param batchId       id of the batch to which the current upload belongs
         * @param itemNum       current position (item No.) of this upload in its batch
         * @param totalItems    total number of items in the batch
         * @param fileName      name of the file
         * @param errorCode     error code that describes the error cause
         */
        void onUploadFailed(int uploadId, int batchId, int itemNum, int totalItems,
                            String fileName, DreiCloudResponseCode errorCode);
    }


    /**
     * Sets a listener that will be called on upload events. A non-null listener registers
     * the broadcast receiver, a null-argument unregisters it.
     *
     * @param listener  (un)registered listener
     */
    public void setListener(final Listener listener) {
        // Calling this again with a non-null listener only swaps the listener, because the
        // receiver is registered once.
        if (listener != null) {
            mListener = listener;
            registerReceiver();
        } else {
            // Unregister before clearing the listener, so no broadcast is delivered to a null
            // listener.
            unregisterReceiver();
            mListener = null;
        }
    }

    private void registerReceiver() {
        // Registering the same receiver twice is skipped, so one unregister call always matches
        // one register call.
        if (mIsReceiverRegistered) {
            return;
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("at.drei.cloud.event.UPLOAD_CREATED");
        intentFilter.addAction("at.drei.cloud.event.UPLOAD_STARTED");
        intentFilter.addAction("at.drei.cloud.event.UPLOAD_PROGRESS");
        intentFilter.addAction("at.drei.cloud.event.UPLOAD_FINISHED");
        intentFilter.addAction("at.drei.cloud.event.UPLOAD_CANCELED");
        intentFilter.addAction("at.drei.cloud.event.UPLOAD_FAILED");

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

        // The flag is cleared before the call, so a repeated unregister returns early instead of
        // unregistering again.
        mIsReceiverRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Runs on each matching broadcast. The receiver is registered only while a listener is set,
     * and only for the six actions added in registerReceiver, so the action always matches one of
     * the cases below.
     */
    private void handleBroadcast(final Intent intent) {
        final String action = intent.getAction();
        // Missing ids and positions fall back to 1 and missing byte counts to 0, so a callback
        // still fires when the sender leaves an extra out. The file name stays null when absent.
        final int uploadId = intent.getIntExtra("UPLOAD_ID", 1);
        final int batchId = intent.getIntExtra("UPLOAD_BATCH_ID", 1);
        final int itemNum = intent.getIntExtra("UPLOAD_POS", 1);
        final int totalItems = intent.getIntExtra("UPLOAD_TOTAL", 1);
        // The key is spelled "BYTES_SEND" and must match the sender's extra exactly, or progress
        // always reads 0.
        final long bytesSent = intent.getLongExtra("BYTES_SEND", 0L);
        final long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0L);
        final String fileName = intent.getStringExtra("FILE_NAME");

        switch (action) {
        case "at.drei.cloud.event.UPLOAD_CREATED":
            mListener.onUploadCreated(uploadId, batchId, itemNum, totalItems);
            break;

        case "at.drei.cloud.event.UPLOAD_STARTED":
            mListener.onUploadStarted(uploadId, batchId, itemNum, totalItems, fileName,
                bytesTotal);
            break;

        case "at.drei.cloud.event.UPLOAD_PROGRESS":
            mListener.onUploadRunning(uploadId, batchId, itemNum, totalItems, fileName,
                    bytesSent, bytesTotal);
            break;

        case "at.drei.cloud.event.UPLOAD_FINISHED":
            mListener.onUploadFinished(uploadId, batchId, itemNum, totalItems, fileName,
                    bytesTotal);
            break;

        case "at.drei.cloud.event.UPLOAD_CANCELED":
            mListener.onUploadCanceled(uploadId, batchId, itemNum, totalItems, fileName);
            break;

        case "at.drei.cloud.event.UPLOAD_FAILED":
            // A missing ERROR_CODE is read as 0 before being mapped to a response code.
            int errorCode = intent.getIntExtra("ERROR_CODE", 0);
            DreiCloudResponseCode code = DreiCloudResponseCode.getErrorCode(errorCode);

            mListener.onUploadFailed(uploadId, batchId, itemNum, totalItems, fileName, code);
            break;
        }
    }

    /**
     * Called to upload a list of files to a specific destination node.
     *
     * @param batchId       ID of the upload batch
     * @param parentNodeId  ID of the directory where the files will be uploaded into
     * @param files         URIs of the files that will be uploaded
     */
    public void uploadFiles(int batchId, long parentNodeId, ArrayList<Uri> files) {
        Intent intent = new Intent(mContext, UploadService.class);
        intent.setAction("at.drei.cloud.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", batchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        // An empty list yields null clip data, so the intent then carries no URIs.
        intent.setClipData(createClipData(files));
        // The read grant applies to the URIs in the clip data, so the service can open files it
        // could not read on its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startService(intent);
    }

    /**
     * Called to upload a photo to a specific destination node.
     *
     * @param batchId       ID of the upload batch
     * @param parentNodeId  ID of the directory where the photo will be uploaded into
     * @param photo         URI of the photo that will be uploaded
     */
    public void uploadPhoto(int batchId, long parentNodeId, Uri photo) {
        Intent intent = new Intent(mContext, UploadService.class);
        intent.setAction("at.drei.cloud.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", batchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        // This flag is the only extra that distinguishes a photo upload from uploadFiles; both use
        // the same action.
        intent.putExtra("IS_PHOTO_UPLOAD", true);
        intent.setClipData(createClipData(photo));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startService(intent);
    }

    /**
     * Called to cancel a batch of uploads.
     *
     * @param batchId       ID of the upload batch
     */
    public void cancelUpload(int batchId) {
        // A cancel carries only the batch id. It has no clip data and needs no URI grant.
        Intent intent = new Intent(mContext, UploadService.class);
        intent.setAction("at.drei.cloud.action.CANCEL");
        intent.putExtra("UPLOAD_BATCH_ID", batchId);
        mContext.startService(intent);
    }

    /**
     * Creates a ClipData for a photo.
     *
     * @param photo the photo
     * @return the created ClipData
     */
    private static ClipData createClipData(Uri photo) {
        return ClipData.newRawUri(null, photo);
    }

    /**
     * Creates a ClipData for a list of files.
     *
     * @param files a list of files
     * @return the created ClipData, or null if the list is empty
     */
    private static ClipData createClipData(ArrayList<Uri> files) {
        // The first URI creates the ClipData and each later URI is appended as an item. Three URIs
        // give one ClipData with three items in list order.
        ClipData clipData = null;
        for (Uri uri : files) {
            if (clipData == null) {
                clipData = ClipData.newRawUri(null, uri);
            } else {
                clipData.addItem(new ClipData.Item(uri));
            }
        }
        return clipData;
    }
}
