/*
 * Gives callers a method-call interface to ShareService: each public request method packs its
 * arguments into an intent with the matching action and extras and starts the service. Results
 * come back through a BroadcastReceiver that listens for the service's success and error events
 * while a listener is set. Incoming broadcasts are routed by event and EXTRA_ACTION to the
 * matching Listener callback. Because the receiver matches on event names only, every adapter with
 * a listener gets the results of all ShareService requests, not just its own.
 */
package at.drei.cloud.service.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.service.DreiCloudResponseCode;

import java.util.Date;

public class ShareServiceAdapter {

  /**
   * Callbacks arrive through a receiver registered without a handler, so they run on the main
   * thread.
   */
  public interface Listener {

    void onCreateDownloadShareSuccess(DownloadShareData downloadShare);

    void onCreateDownloadShareError(DreiCloudResponseCode errorCode);

    void onCreateUploadShareSuccess(UploadShareData uploadShare);

    void onCreateUploadShareError(DreiCloudResponseCode errorCode);

    void onRequestQrCodeSuccess(Bitmap qrCode);

    void onRequestQrCodeError(DreiCloudResponseCode code);
  }

  private Context mContext;
  private Listener mListener;
  /**
   * Guards against registering or unregistering the same receiver twice.
   */
  private boolean mIsReceiverRegistered;
  private BroadcastReceiver mReceiver;

  public ShareServiceAdapter(Context context) {
    mIsReceiverRegistered = false;
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        handleBroadcast(intent);
      }
    };
    mContext = context;
  }

  /**
   * A non-null listener registers the receiver; passing null unregisters it, which callers must do
   * before the context goes away.
   */
  public void setListener(Listener listener) {
    if (listener != null) {
      mListener = listener;
      registerReceiver();
    } else {
      unregisterReceiver();
      mListener = null;
    }
  }

  private void registerReceiver() {
    if (mIsReceiverRegistered) {
      return;
    }

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ShareService.EVENT_SUCCESS);
    intentFilter.addAction(ShareService.EVENT_ERROR);
    // From Android 13 the receiver is registered as not exported, so only broadcasts from inside
    // the app can reach it.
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
    // The flag is cleared before the call, so a later setListener(null) is a no-op even if this
    // call throws.
    mIsReceiverRegistered = false;

    mContext.unregisterReceiver(mReceiver);
  }

  /**
   * Broadcasts without EXTRA_ACTION are ignored. The error code is parsed for every broadcast,
   * with 0 when the extra is absent, but only the error path uses it.
   */
  private void handleBroadcast(Intent intent) {
    String event = intent.getAction();
    String action = intent.getStringExtra(ShareService.EXTRA_ACTION);
    if (action == null) {
      return;
    }
    DreiCloudResponseCode errorCode = DreiCloudResponseCode.getErrorCode(
        intent.getIntExtra(ShareService.EXTRA_ERROR_CODE, 0));

    switch (event) {
      case ShareService.EVENT_SUCCESS:
        handleSuccessBroadcast(action, intent);
        break;
      case ShareService.EVENT_ERROR:
        handleErrorBroadcast(action, errorCode);
        break;
    }
  }

  private void handleSuccessBroadcast(String action, Intent intent) {
    switch (action) {
      case ShareService.ACTION_CREATE_DOWNLOAD_SHARE:
        DownloadShareData downloadShareData =
            intent.getParcelableExtra(ShareService.EXTRA_DOWNLOAD_SHARE);
        // The listener is non-null here because the receiver is only registered while a listener
        // is set.
        mListener.onCreateDownloadShareSuccess(downloadShareData);
        break;
      case ShareService.ACTION_CREATE_UPLOAD_SHARE:
        UploadShareData uploadShareData =
            intent.getParcelableExtra(ShareService.EXTRA_UPLOAD_SHARE);
        mListener.onCreateUploadShareSuccess(uploadShareData);
        break;
      // Both QR actions end in the same callback and the share id is not passed on, so the
      // listener cannot tell which request the bitmap answers.
      case ShareService.ACTION_GET_DOWNLOAD_SHARE_QR_CODE:
        Bitmap qrCode1 = intent.getParcelableExtra(ShareService.EXTRA_QR_CODE);
        mListener.onRequestQrCodeSuccess(qrCode1);
        break;
      case ShareService.ACTION_GET_UPLOAD_SHARE_QR_CODE:
        Bitmap qrCode2 = intent.getParcelableExtra(ShareService.EXTRA_QR_CODE);
        mListener.onRequestQrCodeSuccess(qrCode2);
        break;
    }
  }

  private void handleErrorBroadcast(String action, DreiCloudResponseCode errorCode) {
    switch (action) {
      case ShareService.ACTION_CREATE_DOWNLOAD_SHARE:
        mListener.onCreateDownloadShareError(errorCode);
        break;
      case ShareService.ACTION_CREATE_UPLOAD_SHARE:
        mListener.onCreateUploadShareError(errorCode);
        break;
      case ShareService.ACTION_GET_DOWNLOAD_SHARE_QR_CODE:
        mListener.onRequestQrCodeError(errorCode);
        break;
      case ShareService.ACTION_GET_UPLOAD_SHARE_QR_CODE:
        mListener.onRequestQrCodeError(errorCode);
        break;
    }
  }

  /**
   * Arguments are forwarded unchecked; the service ignores a null or empty password or notes, a
   * null date and a limit of 0 or below.
   */
  public void createDownloadShare(long nodeId, Date expirationDate, String password,
                                  boolean showCreatorName, boolean notifyCreator, int maxDownloads,
                                  String notes) {
    Intent i = new Intent(mContext, ShareService.class);
    i.setAction(ShareService.ACTION_CREATE_DOWNLOAD_SHARE);
    i.putExtra(ShareService.EXTRA_NODE_ID, nodeId);
    i.putExtra(ShareService.EXTRA_EXPIRE_DATE, expirationDate);
    i.putExtra(ShareService.EXTRA_PASSWORD, password);
    i.putExtra(ShareService.EXTRA_SHOW_CREATOR_NAME, showCreatorName);
    i.putExtra(ShareService.EXTRA_NOTIFY_CREATOR, notifyCreator);
    i.putExtra(ShareService.EXTRA_LIMIT_COUNT, maxDownloads);
    i.putExtra(ShareService.EXTRA_NOTES, notes);
    mContext.startService(i);
  }

  /**
   * The period travels under EXTRA_FILES_EXPIRE_DATE and the limit under EXTRA_LIMIT_COUNT, the
   * same key the download path uses for its limit.
   */
  public void createUploadShare(long nodeId, Date expirationDate, String password,
                                boolean notifyCreator, int filesExpirationPeriod,
                                boolean listFiles, int maxUploads, long maxQuota, String notes) {
    Intent i = new Intent(mContext, ShareService.class);
    i.setAction(ShareService.ACTION_CREATE_UPLOAD_SHARE);
    i.putExtra(ShareService.EXTRA_NODE_ID, nodeId);
    i.putExtra(ShareService.EXTRA_EXPIRE_DATE, expirationDate);
    i.putExtra(ShareService.EXTRA_PASSWORD, password);
    i.putExtra(ShareService.EXTRA_NOTIFY_CREATOR, notifyCreator);
    i.putExtra(ShareService.EXTRA_FILES_EXPIRE_DATE, filesExpirationPeriod);
    i.putExtra(ShareService.EXTRA_LIST_FILES, listFiles);
    i.putExtra(ShareService.EXTRA_LIMIT_COUNT, maxUploads);
    i.putExtra(ShareService.EXTRA_MAX_QUOTA, maxQuota);
    i.putExtra(ShareService.EXTRA_NOTES, notes);
    mContext.startService(i);
  }

  /**
   * The result arrives asynchronously through onRequestQrCodeSuccess or onRequestQrCodeError.
   */
  public void getDownloadShareQrCode(long shareId) {
    Intent i = new Intent(mContext, ShareService.class);
    i.setAction(ShareService.ACTION_GET_DOWNLOAD_SHARE_QR_CODE);
    i.putExtra(ShareService.EXTRA_SHARE_ID, shareId);
    mContext.startService(i);
  }

  public void getUploadShareQrCode(long shareId) {
    Intent i = new Intent(mContext, ShareService.class);
    i.setAction(ShareService.ACTION_GET_UPLOAD_SHARE_QR_CODE);
    i.putExtra(ShareService.EXTRA_SHARE_ID, shareId);
    mContext.startService(i);
  }
}
