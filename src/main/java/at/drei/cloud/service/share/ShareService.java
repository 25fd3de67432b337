/*
 * Creates download and upload shares for a node and fetches share QR codes through the cloud SDK
 * client, and reports each outcome as an app-local broadcast. Each request arrives as an intent
 * whose action onHandleIntent routes to one handler. IntentService runs these handlers one at a
 * time on a worker thread, so the blocking SDK calls stay off the main thread. Dependencies taken
 * from the application in onCreate are shared by all handlers. Every result is sent as
 * EVENT_SUCCESS or EVENT_ERROR with EXTRA_ACTION naming the request. After a share is created, a
 * non-recursive NodeFetchService fetch of the shared node is started.
 */
package at.drei.cloud.service.share;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.EncryptionHelper;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.service.node.NodeFetchService;
import at.drei.cloud.util.DreiCloudSdkUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.filter.GetUploadSharesFilter;
import com.pelladex.sdk.filter.ShareNameFilter;
import com.pelladex.sdk.model.CreateDownloadShareRequest;
import com.pelladex.sdk.model.CreateUploadShareRequest;
import com.pelladex.sdk.model.DownloadShare;
import com.pelladex.sdk.model.UploadShare;

import java.util.Date;

public class ShareService extends IntentService {

  /**
   * Both events carry EXTRA_ACTION, so receivers tell apart the four request types by that extra
   * rather than by the event name.
   */
  public static final String EVENT_SUCCESS = "at.drei.cloud.event.SHARE_SUCCESS";
  public static final String EVENT_ERROR = "at.drei.cloud.event.SHARE_ERROR";

  public static final String ACTION_CREATE_DOWNLOAD_SHARE = "at.drei.cloud.action.CREATE_DOWNLOAD_SHARE";
  public static final String ACTION_CREATE_UPLOAD_SHARE = "at.drei.cloud.action.CREATE_UPLOAD_SHARE";
  public static final String ACTION_GET_DOWNLOAD_SHARE_QR_CODE = "at.drei.cloud.action.GET_DOWNLOAD_SHARE_QR_CODE";
  public static final String ACTION_GET_UPLOAD_SHARE_QR_CODE = "at.drei.cloud.action.GET_UPLOAD_SHARE_QR_CODE";

  /**
   * These keys serve both the request intents and the result broadcasts; EXTRA_NODE_ID and
   * EXTRA_SHARE_ID appear in both directions.
   */
  public static final String EXTRA_ACTION = "ACTION";
  public static final String EXTRA_DOWNLOAD_SHARE = "DOWNLOAD_SHARE";
  public static final String EXTRA_UPLOAD_SHARE = "UPLOAD_SHARE";
  public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
  public static final String EXTRA_NODE_ID = "NODE_ID";
  public static final String EXTRA_EXPIRE_DATE = "EXPIRE_DATE";
  public static final String EXTRA_PASSWORD = "PASSWORD";
  public static final String EXTRA_SHOW_CREATOR_NAME = "SHOW_CREATOR_NAME";
  public static final String EXTRA_NOTIFY_CREATOR = "NOTIFY_CREATOR";
  public static final String EXTRA_LIMIT_COUNT = "LIMIT_COUNT";
  /**
   * The stored value is an int period passed to filesExpirationPeriod, not a date, despite the
   * constant's name.
   */
  public static final String EXTRA_FILES_EXPIRE_DATE = "FILES_EXPIRATION";
  public static final String EXTRA_LIST_FILES = "LIST_FILES";
  public static final String EXTRA_MAX_QUOTA = "MAX_QUOTA";
  public static final String EXTRA_NOTES = "NOTES";
  public static final String EXTRA_SHARE_ID = "SHARE_ID";
  public static final String EXTRA_QR_CODE = "QR_CODE";

  /**
   * Assigned in onCreate, which the platform calls before any onHandleIntent, so the handlers can
   * use them without null checks.
   */
  private DreiCloudApplication mApplication;
  private EncryptionHelper mEncryptionHelper;
  private NodeDataDao mNodeDao;

  public ShareService() {
    super(ShareService.class.getName());
  }

  @Override
  public void onCreate() {
    super.onCreate();

    mApplication = (DreiCloudApplication) getApplication();
    mEncryptionHelper = mApplication.getEncryptionHelper();
    mNodeDao = mApplication.getDatabase().nodeDataDao();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null action and any action outside the four below throw, so callers must always set one of
    // the ACTION_ constants.
    String action = intent.getAction();

    if (action == null) {
      throw new IllegalStateException("Action missing!");
    }
    switch (action) {
      case ACTION_CREATE_DOWNLOAD_SHARE:
        createDownloadShare(intent);
        break;
      case ACTION_CREATE_UPLOAD_SHARE:
        createUploadShare(intent);
        break;
      case ACTION_GET_DOWNLOAD_SHARE_QR_CODE:
        getDownloadShareQrCode(intent);
        break;
      case ACTION_GET_UPLOAD_SHARE_QR_CODE:
        getUploadShareQrCode(intent);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
    }
  }

  private void createDownloadShare(Intent intent) {
    // Missing extras fall back to defaults: node id 0, no flags, and a limit of -1, which is later
    // treated as "no limit requested".
    long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
    Date expirationDate = (Date) intent.getSerializableExtra(EXTRA_EXPIRE_DATE);
    String password = intent.getStringExtra(EXTRA_PASSWORD);
    boolean showCreatorName = intent.getBooleanExtra(EXTRA_SHOW_CREATOR_NAME, false);
    boolean notifyCreator = intent.getBooleanExtra(EXTRA_NOTIFY_CREATOR, false);
    int maxDownloads = intent.getIntExtra(EXTRA_LIMIT_COUNT, -1);
    String notes = intent.getStringExtra(EXTRA_NOTES);

    // The node is looked up in the local database first, so a node unknown locally fails with
    // SERVER_NODE_NOT_FOUND without any network call.
    NodeData node = mNodeDao.getNode(nodeId);
    if (node == null) {
      sendCreateShareErrorBroadcast(ACTION_CREATE_DOWNLOAD_SHARE, nodeId, DreiCloudResponseCode.SERVER_NODE_NOT_FOUND);
      return;
    }

    // Encrypted nodes need a password; this check runs before the encryption setup check, so a
    // missing password is the error reported even when setup is also incomplete.
    if (node.isEncrypted()) {
      if (password == null || password.isEmpty()) {
        sendCreateShareErrorBroadcast(ACTION_CREATE_DOWNLOAD_SHARE, nodeId,
            DreiCloudResponseCode.SHARE_ENCRYPTION_PASSWORD_REQUIRED);
        return;
      }
    }

    if (node.isEncrypted()) {
      // Any non-success code from the encryption setup check is forwarded unchanged as the error
      // code.
      DreiCloudResponseCode code = mEncryptionHelper.checkEncryptionSetup();
      if (!code.isSuccess()) {
        sendCreateShareErrorBroadcast(ACTION_CREATE_DOWNLOAD_SHARE, nodeId, code);
        return;
      }
    }

    DownloadShare downloadShare;
    try {
      PelladexClient pelladexClient = mApplication.getPelladexClient();

      CreateDownloadShareRequest.Builder builder = new CreateDownloadShareRequest.Builder(nodeId);
      builder.notifyCreator(notifyCreator);
      builder.showCreatorName(showCreatorName);
      if (notes != null && notes.length() > 0) {
        builder.notes(notes);
      }
      if (expirationDate != null) {
        builder.expirationDate(expirationDate);
      }
      // Only positive values are sent; for example 0 or -1 leaves maxDownloads unset on the
      // request.
      if (maxDownloads > 0) {
        builder.maxDownloads(maxDownloads);
      }
      // One password field serves two roles: on an encrypted node it becomes the share's
      // encryption password, otherwise an access password.
      if (password != null && password.length() > 0) {
        if (node.isEncrypted()) {
          builder.encryptionPassword(password);
        } else {
          builder.accessPassword(password);
        }
      }
      // This is a blocking network call. Any PelladexException from building or sending the request
      // becomes an error broadcast with the parsed response code.
      downloadShare = pelladexClient.shares().createDownloadShare(builder.build());
    } catch (PelladexException e) {
      sendCreateShareErrorBroadcast(ACTION_CREATE_DOWNLOAD_SHARE, nodeId,
          DreiCloudResponseParser.fromPelladexException(e));
      return;
    }

    // The success broadcast goes out before the refresh is started, and the refresh runs only on
    // success.
    sendCreateShareSuccessBroadcast(toDownloadShareData(downloadShare));
    executeNodeFetch(nodeId);
  }

  private void createUploadShare(Intent intent) {
    long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
    Date expirationDate = (Date) intent.getSerializableExtra(EXTRA_EXPIRE_DATE);
    String password = intent.getStringExtra(EXTRA_PASSWORD);
    boolean notifyCreator = intent.getBooleanExtra(EXTRA_NOTIFY_CREATOR, false);
    // Period, upload limit and quota default to -1 and, like the download limit, are only applied
    // when positive.
    int expirationPeriod = intent.getIntExtra(EXTRA_FILES_EXPIRE_DATE, -1);
    boolean listFilename = intent.getBooleanExtra(EXTRA_LIST_FILES, false);
    int maxUploads = intent.getIntExtra(EXTRA_LIMIT_COUNT, -1);
    long maxQuota = intent.getLongExtra(EXTRA_MAX_QUOTA, -1);
    String notes = intent.getStringExtra(EXTRA_NOTES);

    NodeData node = mNodeDao.getNode(nodeId);
    if (node == null) {
      sendCreateShareErrorBroadcast(ACTION_CREATE_UPLOAD_SHARE, nodeId, DreiCloudResponseCode.SERVER_NODE_NOT_FOUND);
      return;
    }

    // Unlike download shares, no password is demanded for encrypted nodes here, and any given
    // password is always used as an access password.
    if (node.isEncrypted()) {
      DreiCloudResponseCode code = mEncryptionHelper.checkEncryptionSetup();
      if (!code.isSuccess()) {
        sendCreateShareErrorBroadcast(ACTION_CREATE_UPLOAD_SHARE, nodeId, code);
        return;
      }
    }

    UploadShare uploadShare;
    try {
      PelladexClient pelladexClient = mApplication.getPelladexClient();

      // Deriving the name may itself make network calls; a PelladexException from them is caught
      // below like a failed create.
      String name = createUploadShareName(node.getName());
      CreateUploadShareRequest.Builder builder = new CreateUploadShareRequest.Builder(nodeId);
      builder.name(name);
      builder.notifyCreator(notifyCreator);
      builder.showUploadedFiles(listFilename);
      if (notes != null && notes.length() > 0) {
        builder.notes(notes);
      }
      if (expirationDate != null) {
        builder.expirationDate(expirationDate);
      }
      if (maxUploads > 0) {
        builder.maxUploads(maxUploads);
      }
      if (password != null && password.length() > 0) {
        builder.accessPassword(password);
      }
      if (expirationPeriod > 0) {
        builder.filesExpirationPeriod(expirationPeriod);
      }
      if (maxQuota > 0) {
        builder.maxQuota(maxQuota);
      }
      uploadShare = pelladexClient.shares().createUploadShare(builder.build());
    } catch (PelladexException e) {
      sendCreateShareErrorBroadcast(ACTION_CREATE_UPLOAD_SHARE, nodeId,
          DreiCloudResponseParser.fromPelladexException(e));
      return;
    }

    sendCreateShareSuccessBroadcast(toUploadShareData(uploadShare));
    executeNodeFetch(nodeId);
  }

  /**
   * Picks the upload share name from the server version: servers at 4.10.0 or later get the node
   * name unchanged, older servers get a numbered suffix. The version query and share listing are
   * network calls, so this runs only on the worker thread and can throw.
   */
  private String createUploadShareName(String nodeName) throws PelladexException {
    PelladexClient pelladexClient = mApplication.getPelladexClient();

    String name;
    // From 4.10.0 on the node's name is used as it is
    if (DreiCloudSdkUtils.isApiVersionGreaterEqual(pelladexClient.server().getVersion(), "4.10.0")) {
      name = nodeName;
    } else {
      // For older servers the name is derived from the number of existing shares with a matching name
      GetUploadSharesFilter filter = new GetUploadSharesFilter();
      filter.addNameFilter(new ShareNameFilter.Builder().cn(nodeName).build());

      // The suffix is one more than the total of upload shares matching the name filter; for
      // example node "Photos" with 2 matching shares yields "Photos_3".
      name = nodeName + '_' + (pelladexClient.shares().getUploadShares(filter).getTotal() + 1);
    }
    return name;
  }

  /**
   * A null buffer, or bytes BitmapFactory cannot decode, still ends in a success broadcast
   * carrying a null bitmap; only an SDK exception produces an error broadcast.
   */
  private void getDownloadShareQrCode(Intent intent) {
    long shareId = intent.getLongExtra(EXTRA_SHARE_ID, 0);

    Bitmap qrCode = null;
    try {
      PelladexClient pelladexClient = mApplication.getPelladexClient();
      byte[] imageBuf = pelladexClient.shares().getDownloadShareQrCode(shareId);

      if (imageBuf != null) {
        qrCode = BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
      }
    } catch (PelladexException e) {
      sendGetShareQrCodeErrorBroadcast(ACTION_GET_DOWNLOAD_SHARE_QR_CODE, shareId,
          DreiCloudResponseParser.fromPelladexException(e));
      return;
    }

    sendGetShareQrCodeSuccessBroadcast(ACTION_GET_DOWNLOAD_SHARE_QR_CODE, shareId, qrCode);
  }

  /**
   * Same flow as the download QR handler, differing only in the SDK call and the action reported.
   */
  private void getUploadShareQrCode(Intent intent) {
    long shareId = intent.getLongExtra(EXTRA_SHARE_ID, 0);

    Bitmap qrCode = null;
    try {
      PelladexClient pelladexClient = mApplication.getPelladexClient();
      byte[] imageBuf = pelladexClient.shares().getUploadShareQrCode(shareId);

      if (imageBuf != null) {
        qrCode = BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
      }
    } catch (PelladexException e) {
      sendGetShareQrCodeErrorBroadcast(ACTION_GET_UPLOAD_SHARE_QR_CODE, shareId,
          DreiCloudResponseParser.fromPelladexException(e));
      return;
    }

    sendGetShareQrCodeSuccessBroadcast(ACTION_GET_UPLOAD_SHARE_QR_CODE, shareId, qrCode);
  }

  /**
   * Overloads are picked by the data type, and each fixes the matching create action and extra
   * key.
   */
  private void sendCreateShareSuccessBroadcast(DownloadShareData downloadShareData) {
    Intent intent = new Intent(EVENT_SUCCESS);
    intent.putExtra(EXTRA_ACTION, ACTION_CREATE_DOWNLOAD_SHARE);
    intent.putExtra(EXTRA_DOWNLOAD_SHARE, downloadShareData);
    // Setting the package keeps delivery to receivers inside this app.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  private void sendCreateShareSuccessBroadcast(UploadShareData uploadShareData) {
    Intent intent = new Intent(EVENT_SUCCESS);
    intent.putExtra(EXTRA_ACTION, ACTION_CREATE_UPLOAD_SHARE);
    intent.putExtra(EXTRA_UPLOAD_SHARE, uploadShareData);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  /**
   * Error broadcasts carry the node id and the numeric form of the response code, which receivers
   * turn back into a code object.
   */
  private void sendCreateShareErrorBroadcast(String action, long nodeId, DreiCloudResponseCode code) {
    Intent intent = new Intent(EVENT_ERROR);
    intent.putExtra(EXTRA_ACTION, action);
    intent.putExtra(EXTRA_NODE_ID, nodeId);
    intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  /**
   * The bitmap, possibly null, is parcelled into the broadcast as the QR code extra.
   */
  private void sendGetShareQrCodeSuccessBroadcast(String action, long shareId, Bitmap qrCode) {
    Intent intent = new Intent(EVENT_SUCCESS);
    intent.putExtra(EXTRA_ACTION, action);
    intent.putExtra(EXTRA_SHARE_ID, shareId);
    intent.putExtra(EXTRA_QR_CODE, qrCode);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  private void sendGetShareQrCodeErrorBroadcast(String action, long shareId, DreiCloudResponseCode code) {
    Intent intent = new Intent(EVENT_ERROR);
    intent.putExtra(EXTRA_ACTION, action);
    intent.putExtra(EXTRA_SHARE_ID, shareId);
    intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  /**
   * The action and extra keys are literal strings and must match what NodeFetchService reads;
   * RECURSIVE false fetches only this node.
   */
  private void executeNodeFetch(long nodeId) {
    Intent fetchNodeIntent = new Intent(this, NodeFetchService.class);
    fetchNodeIntent.setAction("at.drei.cloud.action.FETCH_NODE");
    fetchNodeIntent.putExtra("NODE_ID", nodeId);
    fetchNodeIntent.putExtra("RECURSIVE", false);
    startService(fetchNodeIntent);
  }

  /**
   * Copies SDK fields into the app's data model; the download count arrives as getCntDownloads and
   * is stored as current downloads.
   */
  private static DownloadShareData toDownloadShareData(DownloadShare downloadShare) {
    DownloadShareData downloadShareData = new DownloadShareData();
    downloadShareData.setId(downloadShare.getId());
    downloadShareData.setNodeId(downloadShare.getNodeId());
    downloadShareData.setNodePath(downloadShare.getNodePath());
    downloadShareData.setName(downloadShare.getName());
    downloadShareData.setNotes(downloadShare.getNotes());
    downloadShareData.setCreatedAt(downloadShare.getCreatedAt());
    downloadShareData.setExpireAt(downloadShare.getExpireAt());
    downloadShareData.setAccessKey(downloadShare.getAccessKey());
    downloadShareData.setMaxDownloads(downloadShare.getMaxDownloads());
    downloadShareData.setCurrentDownloads(downloadShare.getCntDownloads());
    downloadShareData.setIsProtected(downloadShare.isProtected());
    downloadShareData.setIsEncrypted(downloadShare.isEncrypted());
    return downloadShareData;
  }

  /**
   * An upload share's target node id and path fill the model's nodeId and nodePath fields.
   */
  private static UploadShareData toUploadShareData(UploadShare uploadShare) {
    UploadShareData uploadShareData = new UploadShareData();
    uploadShareData.setId(uploadShare.getId());
    uploadShareData.setNodeId(uploadShare.getTargetNodeId());
    uploadShareData.setNodePath(uploadShare.getTargetNodePath());
    uploadShareData.setName(uploadShare.getName());
    uploadShareData.setNotes(uploadShare.getNotes());
    uploadShareData.setCreatedAt(uploadShare.getCreatedAt());
    uploadShareData.setExpireAt(uploadShare.getExpireAt());
    uploadShareData.setFilesExpirePeriod(uploadShare.getFilesExpirePeriod());
    uploadShareData.setAccessKey(uploadShare.getAccessKey());
    uploadShareData.setMaxUploads(uploadShare.getMaxUploads());
    uploadShareData.setCurrentUploads(uploadShare.getCntUploads());
    uploadShareData.setMaxQuota(uploadShare.getMaxQuota());
    uploadShareData.setIsProtected(uploadShare.isProtected());
    uploadShareData.setIsEncrypted(uploadShare.isEncrypted());
    return uploadShareData;
  }
}
