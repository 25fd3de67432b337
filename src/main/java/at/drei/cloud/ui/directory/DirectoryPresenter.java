/*
 * Drives the cloud file browser screen: it decides what the view shows, starts the service
 * adapters that fetch, sync, change, download and upload nodes, and reacts to their callbacks.
 * Navigation is held in two parallel stacks, one of content types (files, favorites, search) and
 * one of node ids, which are pushed and popped together, and their tops pick what onResume and
 * handleRefresh reload. The presenter registers itself as listener on every adapter in onResume
 * and clears them in onPause. Picker, camera and share screens are launched with request codes,
 * and onActivityResult routes their results using selection fields that are kept across state
 * saves.
 */
package at.drei.cloud.ui.directory;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.DreiCloudStates;
import at.drei.cloud.R;
import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.data.dao.UserDataDao;
import at.drei.cloud.media.AudioPlayerActivity;
import at.drei.cloud.media.PlayerService;
import at.drei.cloud.media.VideoPlayerActivity;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.PathNodeData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.provider.FilesProviderContract;
import at.drei.cloud.service.BrandingResponseCode;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.branding.BrandingServiceAdapter;
import at.drei.cloud.service.download.DownloadServiceAdapter;
import at.drei.cloud.service.node.NodeFetchServiceAdapter;
import at.drei.cloud.service.node.NodeServiceAdapter;
import at.drei.cloud.service.node.NodeSyncServiceAdapter;
import at.drei.cloud.service.node.PathFetchServiceAdapter;
import at.drei.cloud.service.upload.UploadServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;
import at.drei.cloud.ui.auth.StartActivity;
import at.drei.cloud.ui.crypto.EncryptSetupActivity;
import at.drei.cloud.ui.feedback.FeedbackActivity;
import at.drei.cloud.ui.feedback.NpsActivity;
import at.drei.cloud.ui.gallery.ImageViewerActivity;
import at.drei.cloud.ui.setting.SettingsActivity;
import at.drei.cloud.ui.share.CreateShareActivity;
import at.drei.cloud.util.DreiCloudUriUtils;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.ImageUtils;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements the listener interface of each service adapter, so one instance receives every fetch,
 * sync, node, download, upload and branding callback while it is registered.
 */
public class DirectoryPresenter extends AuthBasePresenter
		implements DirectoryContract.Presenter,
		NodeFetchServiceAdapter.Listener,
		PathFetchServiceAdapter.Listener,
		NodeSyncServiceAdapter.Listener,
		NodeServiceAdapter.Listener,
		DownloadServiceAdapter.Listener,
		UploadServiceAdapter.Listener,
		BrandingServiceAdapter.Listener {
	private static final String LOG_TAG = DirectoryPresenter.class.getSimpleName();

	/**
	 * Bundle keys used only by onSaveState and onRestoreState, one per piece of navigation or
	 * selection state that must survive recreation of the activity.
	 */
	private static final String STATE_ACTION_HANDLED = "action_handled";
	private static final String STATE_WAS_OPEN_WITH_ACTION = "was_open_with_action";
	private static final String STATE_CONTENT_TYPES = "content_types";
	private static final String STATE_PATH_NODE_IDS = "path_node_ids";
	private static final String STATE_SELECTED_NODE_ID = "selected_node_id";
	private static final String STATE_SELECTED_NODE_IDS = "selected_node_ids";
	private static final String STATE_DOWNLOAD_NODE_ID = "download_node_id";
	private static final String STATE_UPLOAD_BATCH_ID = "upload_batch_id";
	private static final String STATE_TAKE_PHOTO_NAME = "take_photo_name";

	/**
	 * Request codes for startActivityForResult and requestPermissions. onActivityResult switches
	 * on codes 1 to 7, while code 0 is checked in onRequestPermissionResult.
	 */
	private static final int REQUEST_CODE_GRANT_STORAGE_PERMISSIONS = 0;
	private static final int REQUEST_CODE_PICK_FILE = 1;
	private static final int REQUEST_CODE_PICK_IMAGE_VIDEO = 2;
	private static final int REQUEST_CODE_TAKE_PHOTO = 3;
	private static final int REQUEST_CODE_PICK_SAVE_TO_FILE = 4;
	private static final int REQUEST_CODE_PICK_COPY_TARGET = 5;
	private static final int REQUEST_CODE_PICK_MOVE_TARGET = 6;
	private static final int REQUEST_CODE_CREATE_SHARE = 7;

	/**
	 * Values pushed onto mContentTypes. The top value decides whether a refresh fetches the
	 * children of the current node (files) or runs a full sync (favorites and search).
	 */
	private static final int CONTENT_TYPE_FILES = 1;
	private static final int CONTENT_TYPE_FAVORITES = 2;
	private static final int CONTENT_TYPE_SEARCH = 3;


	private DreiCloudStates mStates;
	private UserDataDao mUserDataDao;
	private NodeDataDao mNodeDao;
	private DownloadDataDao mDownloadDao;

	private DirectoryContract.View mView;

	private NodeFetcher mNodeFetcher;
	private NodeFetchServiceAdapter mNodeFetchService;
	private PathFetchServiceAdapter mPathFetchService;
	private NodeSyncServiceAdapter mNodeSyncService;
	private NodeServiceAdapter mNodeService;
	private DownloadServiceAdapter mDownloadService;
	private UploadServiceAdapter mUploadService;
	private BrandingServiceAdapter mBrandingService;

	private EncryptionCheckHelper mEncryptionCheckHelper;

	/**
	 * Makes sure the deep-link URI in mUri is handled once. onStart sets it after handling,
	 * setNewParameters clears it for a new URI, and it is saved so recreating the activity does
	 * not open the same link again.
	 */
	private boolean mActionHandled = false;
	/**
	 * Chooses how a finished download is opened: true shows an app chooser (open with), false
	 * opens the file directly.
	 */
	private boolean mWasOpenWithAction = false;

	/**
	 * Both stacks always have the same size and the same index describes the same screen. The root
	 * entry has node id 0, and an empty stack means nothing has been shown yet.
	 */
	private Stack<Integer> mContentTypes = new Stack<>();
	private Stack<Long> mPathNodeIds = new Stack<>();

	/**
	 * Node the more bottom sheet was opened for. Info, edit, share, save-to, favorite and single
	 * copy/move/delete actions all read it later, after the user picks an entry.
	 */
	private long mSelectedNodeId = 0;
	/**
	 * Nodes chosen for copy, move or delete. They are kept here because the target picker or the
	 * confirmation dialog returns before the operation can run.
	 */
	private long [] mSelectedNodeIds = new long[0];
	/**
	 * Node whose download dialog is open, or 0 if none. Download callbacks for any other node id
	 * are ignored, and the field is reset to 0 once that download ends.
	 */
	private long mDownloadNodeId = 0;

	private int mUploadBatchId = 0;

	/**
	 * File name of the camera temp file. It is stored in the saved state because the camera app
	 * runs in a separate activity, and executePhotoUpload rebuilds the upload URI from this name.
	 */
	private String mTakePhotoName;

	/**
	 * Cached copies of the user's settings. They are read in the constructor and again in
	 * onRestart, so changes made on other screens are picked up when returning.
	 */
	private DreiCloudConstants.LayoutType mLayoutType;
	private DreiCloudConstants.SortMethod mSortMethod;
	private DreiCloudConstants.FileFilter mFileFilter;

	private Uri mUri;



	/**
	 * Gets the DAOs and creates one adapter per service. Listeners are attached later in onResume,
	 * not here.
	 */
	public DirectoryPresenter(AppCompatActivity activity) {
		super(activity);

		mStates = mApplication.getStates();

		DreiCloudDatabase database = mApplication.getDatabase();

		mUserDataDao = database.userDataDao();
		mNodeDao = database.nodeDataDao();
		mDownloadDao = database.downloadDataDao();

		mNodeFetcher = new NodeFetcher(mApplication);

		mNodeFetchService = new NodeFetchServiceAdapter(mApplication);
		mPathFetchService = new PathFetchServiceAdapter(mApplication);
		mNodeSyncService = new NodeSyncServiceAdapter(mApplication);
		mNodeService = new NodeServiceAdapter(mApplication);
		mDownloadService = new DownloadServiceAdapter(mApplication);
		mUploadService = new UploadServiceAdapter(mApplication);
		mBrandingService = new BrandingServiceAdapter(mApplication);
		mEncryptionCheckHelper = new EncryptionCheckHelper(mApplication);

		mLayoutType = mApplication.getSettings().getLayoutType();
		mSortMethod = mApplication.getGlobals().getSortMethod();
		mFileFilter = mApplication.getGlobals().getFileFilter();
	}

	@Override
	public void setView(DirectoryContract.View view) {
		super.setView(view);

		mView = view;
	}

	@Override
	public void setParameters(Uri uri) {
		mUri = uri;
	}

	@Override
	public void setNewParameters(Uri uri) {
		// Unlike setParameters, this also clears mActionHandled, so the next onStart handles the
		// new URI.
		mUri = uri;
		mActionHandled = false;
	}

	@Override
	public void onCreate() {
		// A logged-out user is sent to the start screen and no LiveData observers are attached.
		if (!mApplication.isLoggedIn()) {
			Intent intent = new Intent(mActivity, StartActivity.class);
			mActivity.startActivity(intent);
			return;
		}

		observeData();
	}

	private void observeData() {
		observeUserData();
		observeEncryptedNodeData();
	}

	private void observeUserData() {
		LiveData<UserData> liveData = mUserDataDao.getUserData();

		liveData.observe(mActivity, new Observer<UserData>() {
			@Override
			public void onChanged(UserData userData) {
				if (userData == null) {
					return;
				}

				// Joins first and last name with one space. For example, "Ann" and "Lee" become
				// "Ann Lee", and a null part is printed as "null" by String.format.
				String userName = String.format("%s %s", userData.getFirstName(), userData.getLastName());
				String eMail = userData.getEMail();

				mView.updateUserInfo(userName, eMail);

				// Encryption setup info depends on the user's encryption flag, so it is
				// re-evaluated whenever the user data changes.
				updateEncryptionSetupInfo();
			}
		});
	}

	private void observeEncryptedNodeData() {
		LiveData<Integer> liveData = mNodeDao.getEncryptedNodeCountLiveData();

		liveData.observe(mActivity, new Observer<Integer>() {
			@Override
			public void onChanged(Integer count) {
				// Only a positive count triggers a check. A null or zero count leaves the current
				// info as it is.
				if (count != null && count > 0) {
					updateEncryptionSetupInfo();
				}
			}
		});
	}

	@Override
	public void onRestoreState(Bundle bundle) {
		if (bundle == null) {
			return;
		}

		// Missing keys fall back to false or 0, which matches a fresh start.
		mActionHandled = bundle.getBoolean(STATE_ACTION_HANDLED, false);

		mWasOpenWithAction = bundle.getBoolean(STATE_WAS_OPEN_WITH_ACTION, false);

		int [] contentTypes =  bundle.getIntArray(STATE_CONTENT_TYPES);

		if (contentTypes != null) {
			// The array holds the stack from bottom to top, so pushing in array order rebuilds the
			// same order with the same top element.
			for (int contentType : contentTypes) {
				mContentTypes.push(contentType);
			}
		}

		long [] pathNodeIds =  bundle.getLongArray(STATE_PATH_NODE_IDS);

		if (pathNodeIds != null) {
			for (long nodeId : pathNodeIds) {
				mPathNodeIds.push(nodeId);
			}
		}

		mSelectedNodeId = bundle.getLong(STATE_SELECTED_NODE_ID, 0);
		// getLongArray returns null when the key is absent, unlike the primitive getters above,
		// which have defaults.
		mSelectedNodeIds = bundle.getLongArray(STATE_SELECTED_NODE_IDS);
		mDownloadNodeId = bundle.getLong(STATE_DOWNLOAD_NODE_ID, 0);
		mUploadBatchId = bundle.getInt(STATE_UPLOAD_BATCH_ID, 0);

		mTakePhotoName = bundle.getString(STATE_TAKE_PHOTO_NAME);
	}

	@Override
	public void onSaveState(Bundle bundle) {
		bundle.putBoolean(STATE_ACTION_HANDLED, mActionHandled);
		bundle.putBoolean(STATE_WAS_OPEN_WITH_ACTION, mWasOpenWithAction);

		// Stack extends Vector, so get(0) is the bottom element. The array is written bottom
		// first, which is the order onRestoreState pushes it back in.
		int [] contentTypes = new int[mContentTypes.size()];

		for (int i = 0; i < mContentTypes.size(); i++) {
			contentTypes[i] = mContentTypes.get(i);
		}

		bundle.putIntArray(STATE_CONTENT_TYPES, contentTypes);

		long [] pathNodeIds = new long[mPathNodeIds.size()];

		for (int i = 0; i < mPathNodeIds.size(); i++) {
			pathNodeIds[i] = mPathNodeIds.get(i);
		}

		bundle.putLongArray(STATE_PATH_NODE_IDS, pathNodeIds);

		bundle.putLong(STATE_SELECTED_NODE_ID, mSelectedNodeId);
		bundle.putLongArray(STATE_SELECTED_NODE_IDS, mSelectedNodeIds);
		bundle.putLong(STATE_DOWNLOAD_NODE_ID, mDownloadNodeId);
		bundle.putInt(STATE_UPLOAD_BATCH_ID, mUploadBatchId);

		bundle.putString(STATE_TAKE_PHOTO_NAME, mTakePhotoName);
	}

	@Override
	public void onRestart() {
		mLayoutType = mApplication.getSettings().getLayoutType();
		mSortMethod = mApplication.getGlobals().getSortMethod();
		mFileFilter = mApplication.getGlobals().getFileFilter();
	}

	@Override
	public void onStart() {
		// Handles the deep link after every onStart until it has been handled once.
		if (!mActionHandled) {
			handleViewAction();

			mActionHandled = true;
		}
	}

	@Override
	public void onResume() {
		// Without a login, super.onResume and listener registration are skipped, so no adapter
		// callbacks reach this presenter.
		if (!mApplication.isLoggedIn()) {
			return;
		}

		super.onResume();

		registerServiceListeners();

		// An empty stack means a first start without saved state, so the root is shown. Otherwise
		// the current screen is reloaded: a files screen fetches the children of the top node and
		// runs a partial sync, while favorites and search run a full sync.
		if (mContentTypes.isEmpty()) {
			handleShowRootDirectory();
		}
		else if (mContentTypes.peek() == CONTENT_TYPE_FILES) {
			fetchChildNodes(mPathNodeIds.peek());
			syncNodes(false);
		}
		else {
			syncNodes(true);
		}

		showToolbar();

		updateToolbarButtons();

		updateEncryptionSetupInfo();
		// The download may have ended while listeners were unregistered, so its stored status is
		// checked again here.
		updateDownloadDialog();

		// Passes false to downloadBranding on every resume, and the result arrives in
		// onBrandingDownloadFinished.
		executeDownloadBranding();
	}

		private void showToolbar() {
			mView.showToolbar();
		}

		private void updateToolbarButtons() {
			// At depth 1 or less the drawer button is shown. On deeper levels a search screen gets
			// a close button and any other screen a back button.
			if (mContentTypes.size() <= 1) {
				mView.showToolbarDrawerButton();
			}
			else if (mContentTypes.peek() == CONTENT_TYPE_SEARCH) {
				mView.showToolbarCloseButton();
			}
			else {
				mView.showToolbarBackButton();
			}
		}

		private void updateEncryptionSetupInfo() {
			// If encryption data is already present, no setup hint is needed.
			if (mApplication.getEncryptionData() != null) {
				mView.hideEncryptionSetupInfo();
				return;
			}

			// Reads the count once. If there are encrypted nodes, the user's hasEncryptionEnabled
			// flag decides between asking the user to set a password or to enter it.
			mNodeDao.getEncryptedNodeCountAsyncResult().observe(mActivity, new AsyncResult.Observer<Integer>() {
				@Override
				public void onResult(Integer count) {
					if (count==null || count.intValue() == 0) {
						return;
					}

					UserData userData = mApplication.getUserData();

					if (!userData.hasEncryptionEnabled()) {
						mView.showEncryptionSetupInfoSetPassword();
					}
					else {
						mView.showEncryptionSetupInfoEnterPassword();
					}
				}
			});
		}

		private void updateDownloadDialog() {
			// Runs only while a download dialog is tracked, because 0 means no download is
			// pending.
			if (mDownloadNodeId == 0) {
				return;
			}

			mDownloadDao.getDownloadAsyncResult(mDownloadNodeId).observe(mActivity, new AsyncResult.Observer<DownloadData>() {
				@Override
				public void onResult(DownloadData downloadData) {
					if (downloadData == null) {
						return;
					}

					// Download status: 4 = canceled, 5 = finished, 6 = failed
					switch (downloadData.getStatus()) {
						case 4: {
							// Reuses the callbacks, which check the node id, hide the dialog and
							// reset mDownloadNodeId.
							onDownloadCanceled(mDownloadNodeId);
							break;
						}
						case 6: {
							onDownloadFailed(mDownloadNodeId, DreiCloudResponseCode.getErrorCode(downloadData.getErrorCode()));
							break;
						}
						case 5: {
							// A finished download only finishes the dialog here, unlike
							// onDownloadFinished, which also opens the file.
							mView.finishDownloadDialog();
							break;
						}
					}
				}
			});
		}

	@Override
	public void onPause() {
		super.onPause();

		// Clearing the listeners stops adapter callbacks from touching the view while the screen
		// is paused.
		unregisterServiceListeners();
	}

	private void registerServiceListeners() {
		mNodeFetchService.setListener(this);
		mPathFetchService.setListener(this);
		mNodeSyncService.setListener(this);
		mNodeService.setListener(this);
		mDownloadService.setListener(this);
		mUploadService.setListener(this);
		mBrandingService.setListener(this);
	}

	private void unregisterServiceListeners() {
		mNodeFetchService.setListener(null);
		mPathFetchService.setListener(null);
		mNodeSyncService.setListener(null);
		mNodeService.setListener(null);
		mDownloadService.setListener(null);
		mUploadService.setListener(null);
		mBrandingService.setListener(null);
	}

	@Override
	public DreiCloudConstants.LayoutType getLayoutType() {
		return mLayoutType;
	}

	@Override
	public DreiCloudConstants.SortMethod getSortMethod() {
		return mSortMethod;
	}

	@Override
	public DreiCloudConstants.FileFilter getFileFilter() {
		return mFileFilter;
	}

	@Override
	public LiveData<NodeData> getNode(long nodeId) {
		return mNodeDao.getNodeLiveData(nodeId);
	}

	@Override
	public LiveData<List<NodeData>> getChildNodes(long parentNodeId) {
		return mNodeDao.getChildNodesLiveData(parentNodeId, mFileFilter, mSortMethod);
	}

	@Override
	public LiveData<List<NodeData>> getFavoriteNodes() {
		return mNodeDao.getFavoriteNodesLiveData(mFileFilter, mSortMethod);
	}

	@Override
	public LiveData<List<NodeData>> searchNodes(long parentNodeId, String searchString, String type) {
		return mNodeDao.getSearchNodesLiveData(parentNodeId, searchString, type, mFileFilter, mSortMethod);
	}

	@Override
	public boolean hasUserAvatar() {
		// False when no user data is loaded or the user has no avatar id.
		UserData userData = mApplication.getUserData();

		if (userData == null) {
			return false;
		}

		return userData.getAvatarUuid() != null;
	}

	@Override
	public Bitmap getUserAvatarImage() {
		UserData userData = mApplication.getUserData();
		// Expects hasUserAvatar to have returned true, because userData is used here without a
		// null check.
		String avatarUuid = userData.getAvatarUuid();

		if (avatarUuid == null) {
			return null;
		}

		// The avatar is read from the avatars folder in the app's files directory, named by its
		// id. Any IOException returns null instead of an image.
		String path = mApplication.getFilesDir().getAbsolutePath();
		File directory = new File(path+"/avatars");
		File file = new File(directory, avatarUuid);

		try {
			return ImageUtils.getRoundedCroppedBitmap(FileUtils.read(file));
		}
		catch (IOException e) {
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Canceled or failed results are dropped for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case REQUEST_CODE_PICK_FILE:
			case REQUEST_CODE_PICK_IMAGE_VIDEO: {
				// With multiple selection, the picker returns items in ClipData, and with a single
				// pick only getData. For example, picking three files gives a ClipData with 3
				// items, three URIs, and showUploadInfo(true).
				ArrayList<Uri> uris= new ArrayList<>();
				ClipData clipData = intent.getClipData();

				if (clipData!=null) {
					for (int i = 0; i < clipData.getItemCount(); i++) {
						Uri uri = clipData.getItemAt(i).getUri();
						uris.add(uri);
					}
				}
				else {
					Uri uri = intent.getData();
					uris.add(uri);
				}
				executeUpload(uris);
				break;
			}
			case REQUEST_CODE_TAKE_PHOTO: {
				// The camera wrote into the file named by mTakePhotoName, so no data is read from
				// the result intent.
				executePhotoUpload();
				break;
			}
			case REQUEST_CODE_PICK_SAVE_TO_FILE: {
				Uri uri = intent.getData();
				// The target document URI comes from ACTION_CREATE_DOCUMENT, and the source is the
				// node selected through the more sheet.
				executeDownloadExternal(mSelectedNodeId, uri);
				break;
			}
			case REQUEST_CODE_PICK_COPY_TARGET: {
				// The picker returns the chosen parent in "target_node_id". A missing extra gives
				// 0, the id this class uses for the root.
				long nodeId = intent.getLongExtra("target_node_id", 0);
				executeCopyNodes(nodeId, mSelectedNodeIds);
				break;
			}
			case REQUEST_CODE_PICK_MOVE_TARGET: {
				long nodeId = intent.getLongExtra("target_node_id", 0);
				executeMoveNodes(nodeId, mSelectedNodeIds);
				break;
			}
			case REQUEST_CODE_CREATE_SHARE: {
				// Creating a share counts as a moment that may show the NPS survey or the app
				// review.
				showNpsOrAppReview();
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, int [] grantResults) {
		if (requestCode == REQUEST_CODE_GRANT_STORAGE_PERMISSIONS) {
			// Proceeds only when exactly one result is returned and it is a grant. A denial or an
			// empty array shows the read-storage error.
			if (grantResults.length==1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onChooseUploadFile();
			}
			else {
				mView.showError(DreiCloudResponseCode.PERMISSION_NO_READ_EXTERNAL.getTextResId());
			}
		}
	}

	private void handleViewAction() {
		if (mUri == null) {
			return;
		}

		// Only a link to the configured server is resolved. Its path is fetched, and
		// onPathFetchSuccess then rebuilds the navigation.
		if (DreiCloudUriUtils.isSameServer(Uri.parse(mApplication.getServerUrl()), mUri)) {
			fetchPath(DreiCloudUriUtils.getPath(mUri));
		}
		else {
			mView.showWrongServerDialog();
		}
	}

	@Override
	public void handleBackNavigation() {
		// At the root level, going back closes the activity instead of popping.
		if (mContentTypes.size() <= 1) {
			mActivity.finish();
			return;
		}

		// Both stacks are popped together to keep them aligned, and then the screen below is
		// refreshed.
		mContentTypes.pop();
		mPathNodeIds.pop();

		fetchChildNodes(mPathNodeIds.peek());
		syncNodes(false);

		mView.popFragmentStack();

		updateToolbarButtons();

		int contentType = mContentTypes.peek();

		// The add button only makes sense in a files directory, not in favorites or search.
		mView.setFabVisible(contentType == CONTENT_TYPE_FILES);
	}

	@Override
	public int getNavigationDepth() {
		// Depth is the number of stacked screens, with 1 for the root.
		return mPathNodeIds.size();
	}

	@Override
	public void handleShowRootDirectory() {
		// New stack objects replace the old ones, so any deeper navigation is dropped. The root
		// entry uses node id 0.
		mContentTypes = new Stack<>();
		mContentTypes.push(CONTENT_TYPE_FILES);

		mPathNodeIds = new Stack<>();
		mPathNodeIds.push((long) 0);

		fetchChildNodes(0);
		syncNodes(false);

		mView.showRootDirectoryFragment();
		mView.setFabVisible(true);
		mView.showToolbarDrawerButton();
	}

	@Override
	public void handleShowFavorites() {
		// Favorites start a new navigation root. There is no parent whose children need fetching,
		// so only a full sync runs.
		mContentTypes = new Stack<>();
		mContentTypes.push(CONTENT_TYPE_FAVORITES);

		mPathNodeIds = new Stack<>();
		mPathNodeIds.push((long) 0);

		syncNodes(true);

		mView.showFavoritesFragment();
		mView.setFabVisible(false);
		mView.showToolbarDrawerButton();
	}

	@Override
	public void handleShowSettings() {
		Intent intent = new Intent(mActivity, SettingsActivity.class);
		mActivity.startActivity(intent);
	}

	@Override
	public void handleShowFeedback() {
		Intent intent = new Intent(mActivity, FeedbackActivity.class);
		mActivity.startActivity(intent);
	}

	@Override
	public void handleShowSupport() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the support URL from the branding helper in whatever app handles ACTION_VIEW.
		intent.setData(Uri.parse(mBrandingHelper.getSupportUrl()));
		mActivity.startActivity(intent);
	}

	@Override
	public void handleLogout() {
		mView.showLogoutDialog(true, R.string.title_logout, R.string.message_q_logout);
	}

	@Override
	public void handleShowDirectory(long nodeId) {
		// Pushes the directory onto both stacks before the fragment is shown, so later peeks see
		// the new directory.
		mContentTypes.push(CONTENT_TYPE_FILES);
		mPathNodeIds.push(nodeId);

		fetchChildNodes(nodeId);
		syncNodes(false);

		mView.showDirectoryFragment(nodeId);
		mView.setFabVisible(true);
		mView.showToolbarBackButton();
	}

	@Override
	public void handleShowSearch(long nodeId) {
		// The pushed node id scopes the search. Search hides the add button and gets a close
		// button instead of back.
		mContentTypes.push(CONTENT_TYPE_SEARCH);
		mPathNodeIds.push(nodeId);

		syncNodes(true);

		mView.showSearchFragment(nodeId);
		mView.setFabVisible(false);

		mView.showToolbarCloseButton();
	}

	@Override
	public void handleOpenFile(long nodeId) {
		// Clears the open-with flag, so a download started here ends with a plain open.
		mWasOpenWithAction = false;

		// EncryptionCheckWrapper runs the encryption check before this handler and skips it on
		// failure.
		mNodeFetcher.fetch(nodeId, new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				// Images, audio and video go straight to the built-in viewers without a download
				// check. Other types are downloaded first unless they are already local.
				DreiCloudConstants.FileType fileType = FileUtils.getFileTypeFromExtension(nodeData.getExtension());

				switch (fileType) {
					case IMAGE: {
						openImage(nodeData);
						break;
					}
					case AUDIO: {
						playAudio(nodeData);
						break;
					}
					case VIDEO: {
						playVideo(nodeData);
						break;
					}
					default: {
						// Download status 5 means the file is already available locally
						if (nodeData.getDownloadStatus() != 5) {
							executeDownload(nodeData.getId());
						}
						else {
							openFile(nodeData);
						}
						break;
					}
				}
			}
		}));
	}

		private void openImage(NodeData nodeData) {
			Intent intent = new Intent(mActivity, ImageViewerActivity.class);

			intent.putExtra("parent_id", nodeData.getParentId());
			intent.putExtra("node_id", nodeData.getId());

			mActivity.startActivity(intent);
		}

		private void playAudio(NodeData nodeData) {
			Intent intent = new Intent(mActivity, AudioPlayerActivity.class);

			intent.putExtra("parent_id", nodeData.getParentId());
			intent.putExtra("node_id", nodeData.getId());

			mActivity.startActivity(intent);
		}

		private void playVideo(NodeData nodeData) {
			// Sends the PAUSE action to PlayerService before the video player starts. The video
			// activity gets the node id under the "VideoNode" key.
			Intent intent = new Intent(mApplication, PlayerService.class);
			intent.setAction("at.drei.cloud.action.PAUSE");
			mApplication.startService(intent);

			Intent videoIntent = new Intent(mActivity, VideoPlayerActivity.class);
			videoIntent.putExtra("VideoNode", nodeData.getId());

			mActivity.startActivity(videoIntent);
		}

	@Override
	public void handleRefresh() {
		// The spinner is hidden after a fixed 1000 ms, not when the fetch or sync reports back.
		mView.setRefreshing(true);

		// Expects the stacks to be filled, since peek on an empty Stack throws
		// EmptyStackException.
		if (mContentTypes.peek() == CONTENT_TYPE_FILES) {
			fetchChildNodes(mPathNodeIds.peek());
			syncNodes(false);
		}
		else {
			syncNodes(true);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mView.setRefreshing(false);
			}
		}, 1000);
	}

	@Override
	public void handleRetryFetchNode(long nodeId) {
		fetchChildNodes(nodeId);
	}

	@Override
	public void handleRetryFetchPath(String path) {
		fetchPath(path);
	}

	@Override
	public void handleRetrySyncNodes() {
		syncNodes(true);
	}

	@Override
	public void handleChangeLayout() {
		// Toggles between list and grid, stores the choice in the settings, and applies it to the
		// view.
		mLayoutType = mLayoutType == DreiCloudConstants.LayoutType.LIST ? DreiCloudConstants.LayoutType.GRID : DreiCloudConstants.LayoutType.LIST;

		mApplication.getSettings().setLayoutType(mLayoutType);

		mView.setLayout(mLayoutType);
	}

	@Override
	public void handleSetSort(DreiCloudConstants.SortMethod sortMethod) {
		mSortMethod = sortMethod;

		// Sort and filter are stored in the globals, not the settings, and the view is told so it
		// can query again.
		mApplication.getGlobals().setSortMethod(sortMethod);

		mView.setSort(mSortMethod);
	}

	@Override
	public void handleSetFilter(DreiCloudConstants.FileFilter fileFilter) {
		mFileFilter = fileFilter;

		mApplication.getGlobals().setFileFilter(fileFilter);

		mView.setFilter(mFileFilter);
	}

	@Override
	public void handleSetEncryptionPassword() {
	    Intent intent = new Intent(mActivity, EncryptSetupActivity.class);
	    mActivity.startActivity(intent);
	}

	@Override
	public void handleCreate() {
		// A stack size above 1 means a room or folder is open, and its type decides what the
		// create sheet offers. At the root only a room can be created.
		if (mPathNodeIds.size() > 1) {
			mNodeFetcher.fetch(mPathNodeIds.peek(), new NodeFetcher.Handler() {
				@Override
				public void handle(NodeData nodeData) {
					boolean isRoom = nodeData.getType().equals("room");

					mView.showCreateBottomSheet(isRoom);
				}
			});
		}
		else {
			mView.showCreateRoomDialog();
		}
	}

	@Override
	public void handleMore(long nodeId) {
		// The selection is stored before the fetch, so the sheet actions read the right node even
		// though the fetch finishes later.
		mSelectedNodeId = nodeId;

		mNodeFetcher.fetch(nodeId, new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				mView.showMoreBottomSheet(nodeData);
			}
		});
	}

	@Override
	public void handleCreateRoom() {
		mView.showCreateRoomDialog();
	}

	@Override
	public void handleCreateFolder() {
		mView.showCreateFolderDialog();
	}

	@Override
	public void handleUploadFile() {
		// Without read permission, a permission request is sent, and on a grant
		// onRequestPermissionResult continues with onChooseUploadFile. Below API 23 (M) nothing is
		// requested here.
		if (!mApplication.hasReadExternalStoragePermission()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						String [] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE};

						mActivity.requestPermissions(permissions, REQUEST_CODE_GRANT_STORAGE_PERMISSIONS);
					}
				}
			});

			thread.start();
		}
		else {
			onChooseUploadFile();
		}
	}

		private void onChooseUploadFile() {
			// The current directory passes the encryption check before the system file picker
			// opens, and uploads go into that directory.
			mNodeFetcher.fetch(mPathNodeIds.peek(), new EncryptionCheckWrapper(new NodeFetcher.Handler() {
				@Override
				public void handle(NodeData nodeData) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

					// Any MIME type, only openable documents, and multiple selection allowed.
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

					mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
				}
			}));
		}

	@Override
	public void handleUploadPhoto() {
		mNodeFetcher.fetch(mPathNodeIds.peek(), new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				// Pick requests share REQUEST_CODE_PICK_IMAGE_VIDEO, so images and videos take the
				// same upload path in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK);

				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

				mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
			}
		}));
	}

	@Override
	public void handleUploadVideo() {
		mNodeFetcher.fetch(mPathNodeIds.peek(), new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				Intent intent = new Intent(Intent.ACTION_PICK);

				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

				mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
			}
		}));
	}

	@Override
	public void handleTakePhoto() {
		mNodeFetcher.fetch(mPathNodeIds.peek(), new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				File tempFile = createTakePhotoTempFile();

				// Without a temp file the camera would have nowhere to write, so an error dialog
				// is shown instead.
				if (tempFile == null) {
					mView.showErrorDialog(R.string.title_error, R.string.message_e_unknown);

					return;
				}

				// The name is stored before the camera starts, because executePhotoUpload rebuilds
				// the same provider URI from it after the result comes back.
				mTakePhotoName = tempFile.getName();

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesProviderContract.Uploads.buildUri(mTakePhotoName));

				// If no app can handle the capture intent, the error is logged and an error dialog
				// is shown instead of starting an activity.
				if (intent.resolveActivity(mApplication.getPackageManager()) != null) {
					mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
				}
				else {
					Log.e(LOG_TAG, "Could not find a camera application!");

					mView.showErrorDialog(R.string.title_error, R.string.message_e_unknown_application);
				}
			}
		}));
	}

		private File createTakePhotoTempFile() {
			// Builds the temp name from a timestamp prefix. File.createTempFile adds random digits
			// and ".jpg", and throws IOException if the uploads folder is missing or not writable.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());

			String timestamp = simpleDateFormat.format(new Date());

			try {
				return File.createTempFile(timestamp, ".jpg", new File(mApplication.getFilesDir().getAbsolutePath() + "/uploads"));
			}
			catch (IOException e) {
				Log.e(LOG_TAG, "Creation of camera temp file failed!", e);

				return null;
			}
		}

	@Override
	public void handleShowNodeInfo() {
		mNodeFetcher.fetch(mSelectedNodeId, new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				mView.showNodeInfoDialog(nodeData);
			}
		});
	}

	@Override
	public void handleEditNode() {
		mNodeFetcher.fetch(mSelectedNodeId, new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				String type = nodeData.getType();

				// Only "room", "folder" and "file" open an edit dialog, and any other type does
				// nothing.
				switch (type) {
					case "room":
						mView.showEditRoomDialog(nodeData);
						break;
					case "folder":
						mView.showEditFolderDialog(nodeData);
						break;
					case "file":
						mView.showEditFileDialog(nodeData);
						break;
				}
			}
		});
	}

	@Override
	public void handleCreateDownloadShare() {
		mNodeFetcher.fetch(mSelectedNodeId, new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				Intent intent = new Intent(mActivity, CreateShareActivity.class);

				// The share screen gets mode 1 here and mode 2 for upload shares. Both return
				// through REQUEST_CODE_CREATE_SHARE.
				intent.putExtra("mode", 1);
				intent.putExtra("node_id", nodeData.getId());

				mActivity.startActivityForResult(intent, REQUEST_CODE_CREATE_SHARE);
			}
		}));
	}

	@Override
	public void handleCreateUploadShare() {
		mNodeFetcher.fetch(mSelectedNodeId, new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				Intent intent = new Intent(mActivity, CreateShareActivity.class);

				intent.putExtra("mode", 2);
				intent.putExtra("node_id", nodeData.getId());

				mActivity.startActivityForResult(intent, REQUEST_CODE_CREATE_SHARE);
			}
		}));
	}

	@Override
	public void handleOpenWithNode() {
		// Set before the fetch, so a download that finishes later opens with a chooser.
		mWasOpenWithAction = true;

		mNodeFetcher.fetch(mSelectedNodeId, new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				if (nodeData.getDownloadStatus() != 5) {
					executeDownload(nodeData.getId());
				}
				else {
					openFileWith(nodeData);
				}
			}
		}));
	}

	@Override
	public void handleSaveToNode() {
		mNodeFetcher.fetch(mSelectedNodeId, new EncryptionCheckWrapper(new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				// Proposes a file name for the create-document dialog. If no MIME type is known it
				// falls back to "application/" plus the extension, so "xyz" gives
				// "application/xyz".
				String name = FileUtils.buildName(nodeData.getType(), nodeData.getName(), nodeData.getExtension());
				String mimeType = FileUtils.determineMimeTypeFromExtension(mApplication, nodeData.getExtension());

				if (mimeType == null) {
					mimeType = "application/"+nodeData.getExtension();
				}

				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.putExtra(Intent.EXTRA_TITLE, name);
				intent.setType(mimeType);

				mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_SAVE_TO_FILE);
			}
		}));
	}

	@Override
	public void handleCopyNode() {
		// A single-node action is wrapped in a one-element array and reuses the multi-node path.
		long[] nodeIds = new long[]{mSelectedNodeId};

		handleCopyNodes(nodeIds);
	}

	@Override
	public void handleCopyNodes(long[] nodeIds) {
		// Kept for onActivityResult, which runs the copy once the picker returns a target.
		mSelectedNodeIds = nodeIds;

		startCopyPickerActivity(nodeIds);
	}

	private void startCopyPickerActivity(long[] nodeIds) {
		Intent intent = new Intent(mActivity, PickerActivity.class);
		intent.setAction("pick_copy_target");
		intent.putExtra("node_ids", nodeIds);

		mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_COPY_TARGET);
	}

	@Override
	public void handleMoveNode() {
		long[] nodeIds = new long[]{mSelectedNodeId};

		handleMoveNodes(nodeIds);
	}

	@Override
	public void handleMoveNodes(final long[] nodeIds) {
		mSelectedNodeIds = nodeIds;

		// The first node's parent is given to the move picker as "parent_node_id". nodeIds must
		// not be empty, or indexing [0] throws.
		mNodeFetcher.fetch(nodeIds[0], new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				startMovePickerActivity(nodeData.getParentId(), nodeIds);
			}
		});
	}

	private void startMovePickerActivity(long nodeId, long[] nodeIds) {
		Intent intent = new Intent(mActivity, PickerActivity.class);
		intent.setAction("pick_move_target");

		intent.putExtra("parent_node_id", nodeId);
		intent.putExtra("node_ids", nodeIds);

		mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_MOVE_TARGET);
	}

	@Override
	public void handleDeleteNode() {
		long[] nodeIds = new long[]{mSelectedNodeId};

		handleDeleteNodes(nodeIds);
	}

	@Override
	public void handleDeleteNodes(long[] nodeIds) {
		// Deletion waits for the confirmation dialog, which leads to executeDeleteNodes using
		// these ids.
		mSelectedNodeIds = nodeIds;

		mView.showDeleteNodesDialog();
	}



	private void fetchChildNodes(long nodeId) {
		mNodeFetchService.fetchChildNodes(nodeId);
	}

	private void fetchPath(String path) {
		mPathFetchService.fetchPath(path);
	}

	/**
	 * true runs a full sync (favorites, search, retry), false a partial one after a directory
	 * fetch.
	 */
	private void syncNodes(boolean full) {
		mNodeSyncService.syncNodes(full);
	}

	private void executeDownload(long nodeId) {
		// The id is set before the download starts, so the progress callbacks match this node.
		mDownloadNodeId = nodeId;

		mView.showDownloadDialog();

		mDownloadService.downloadFile(nodeId);
	}

	@Override
	public void executeCancelDownload() {
		mDownloadService.cancelFileDownload(mDownloadNodeId);
	}

	@Override
	public void executeOpenDownload() {
		// The fetch handler gets its own NodeData, so clearing mDownloadNodeId right after
		// scheduling it does not change which file opens.
		mNodeFetcher.fetch(mDownloadNodeId, new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				if (mWasOpenWithAction) {
					openFileWith(nodeData);
				}
				else {
					openFile(nodeData);
				}
			}
		});

		mDownloadNodeId = 0;
	}

	private void executeDownloadExternal(long nodeId, Uri uri) {
		// Saving to an external document shows only an info message and no progress dialog, and it
		// does not touch mDownloadNodeId.
		mView.showDownloadInfo();

		mDownloadService.downloadFileExternal(nodeId, uri);
	}

	@Override
	public void executeCreateRoom(String name) {
		// New rooms and folders are created in the node on top of the path stack, which is 0 at
		// the root.
		mNodeService.createRoom(mPathNodeIds.peek(), name);
	}

	@Override
	public void executeCreateFolder(String name) {
		mNodeService.createFolder(mPathNodeIds.peek(), name);
	}

	private void executeUpload(ArrayList<Uri> uris) {
		// Each upload gets a fresh batch id from the shared states, and it is stored so it
		// survives in the saved state.
		mUploadBatchId = mStates.getUploadBatchId();

		// More than one URI switches the info message to its plural form.
		boolean multiple = uris.size()>1;

		mView.showUploadInfo(multiple);

		mUploadService.uploadFiles(mUploadBatchId, mPathNodeIds.peek(), uris);
	}

	private void executePhotoUpload() {
		mUploadBatchId = mStates.getUploadBatchId();

		mView.showUploadInfo(false);

		Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);

		mUploadService.uploadPhoto(mUploadBatchId, mPathNodeIds.peek(), uri);
	}

	@Override
	public void executeEditRoom(String name) {
		mNodeService.updateRoom(mSelectedNodeId, name);

		// The selection is cleared right after the request is sent, without waiting for the
		// result.
		mView.clearSelection();
	}

	@Override
	public void executeRenameFolder(String name) {
		mNodeService.updateFolder(mSelectedNodeId, name);

		mView.clearSelection();
	}

	@Override
	public void executeEditFile(String name) {
		mNodeService.updateFile(mSelectedNodeId, name);

		mView.clearSelection();
	}

	@Override
	public void executeMarkFavoriteNode(boolean mark) {
		mNodeService.markNodeFavorite(mSelectedNodeId, mark);
	}

	private void executeCopyNodes(long targetNodeId, long[] nodeIds) {
		mNodeService.copyNode(targetNodeId, nodeIds);
		
		mView.clearSelection();
	}

	private void executeMoveNodes(long targetNodeId, long[] nodeIds) {
		mNodeService.moveNode(targetNodeId, nodeIds);

		mView.clearSelection();
	}

	@Override
	public void executeDeleteNodes() {
		mNodeService.deleteNodes(mSelectedNodeIds);

		mView.clearSelection();
	}

	private void executeDownloadBranding() {
		mBrandingService.downloadBranding(false);
	}

	@Override
	public void onNodeFetchSuccess(long nodeId) {

	}

	@Override
	public void onNodeFetchError(long nodeId, DreiCloudResponseCode code) {
		// Network errors get a retry view that calls handleRetryFetchNode with the same id, and
		// other codes go to showError.
		if (code.isNetworkError()) {
			mView.showFetchNodeError(nodeId);
		}
		else {
			showError(code);
		}
	}

	@Override
	public void onPathFetchSuccess(String path, List<PathNodeData> pathNodeList) {
		// Rebuilds navigation from the fetched path: the stacks are reset to the root, each
		// non-file element is pushed as a directory, and a file element is opened. For example,
		// room A, folder B, file C gives the stack root, A, B, then opens C.
		handleShowRootDirectory();

		for (PathNodeData pathNodeData : pathNodeList) {
			if (!pathNodeData.getType().equals("file")) {
				handleShowDirectory(pathNodeData.getId());
			}
			else {
				handleOpenFile(pathNodeData.getId());
			}
		}
	}

	@Override
	public void onPathFetchError(String path, DreiCloudResponseCode code) {
		if (code.isNetworkError()) {
			// The failed path is passed back so handleRetryFetchPath can run the same fetch again.
			mView.showFetchPathError(path);
		}
		else {
			showError(code);
		}
	}

	@Override
	public void onNodeSyncError(DreiCloudResponseCode code) {
		if (code.isNetworkError()) {
			mView.showSyncNodesError();
		}
		else {
			showError(code);
		}
	}

	@Override
	public void onCreateRoomSuccess() {

	}

	@Override
	public void onCreateRoomError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onCreateFolderSuccess() {

	}

	@Override
	public void onCreateFolderError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onUpdateRoomSuccess() {

	}

	@Override
	public void onUpdateRoomError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onUpdateFolderSuccess() {

	}

	@Override
	public void onUpdateFolderError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onUpdateFileSuccess() {

	}

	@Override
	public void onUpdateFileError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onMarkFavoriteSuccess() {}

	@Override
	public void onMarkFavoriteError(DreiCloudResponseCode code) {
		// After a failed favorite change, the node is fetched again so the sheet shows its stored
		// favorite state.
		showError(code);

		mNodeFetcher.fetch(mSelectedNodeId, new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				mView.updateMoreBottomSheet(nodeData);
			}
		});
	}

	@Override
	public void onCopyNodesSuccess() {
		mView.showInfo(R.string.message_i_copied);
	}

	@Override
	public void onCopyNodesError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onMoveNodesSuccess() {
		mView.showInfo(R.string.message_i_moved);
	}

	@Override
	public void onMoveNodesError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onDeleteNodesSuccess() {}

	@Override
	public void onDeleteNodesError(DreiCloudResponseCode code) {
		showError(code);
	}

	@Override
	public void onDownloadCreated(long nodeId) {

	}

	@Override
	public void onDownloadStarted(long nodeId, long size) {
		// Events for downloads this screen did not start, or after the dialog was reset, are
		// ignored.
		if (nodeId != mDownloadNodeId) {
			return;
		}

		mView.updateDownloadDialog(0, size);
	}

	@Override
	public void onDownloadRunning(long nodeId, long done, long size) {
		if (nodeId != mDownloadNodeId) {
			return;
		}

		mView.updateDownloadDialog(done, size);
	}

	@Override
	public void onDownloadFinished(long nodeId, long size) {
		if (nodeId != mDownloadNodeId) {
			return;
		}

		// Sets the progress to full before hiding the dialog, then opens the file with the chooser
		// or directly, depending on mWasOpenWithAction.
		mView.updateDownloadDialog(size, size);
		mView.hideDownloadDialog();

		mNodeFetcher.fetch(nodeId, new NodeFetcher.Handler() {
			@Override
			public void handle(NodeData nodeData) {
				if (mWasOpenWithAction) {
					openFileWith(nodeData);
				}
				else {
					openFile(nodeData);
				}
			}
		});

		mDownloadNodeId = 0;
	}

	@Override
	public void onDownloadCanceled(long nodeId) {
		if (nodeId != mDownloadNodeId) {
			return;
		}

		mView.hideDownloadDialog();

		mDownloadNodeId = 0;
	}

	@Override
	public void onDownloadFailed(long nodeId, DreiCloudResponseCode code) {
		if (nodeId != mDownloadNodeId) {
			return;
		}

		mView.hideDownloadDialog();

		// Auth errors use a separate dialog type, and other codes use the general error dialog.
		if (code.isAuthError()) {
			mView.showAuthErrorDialog(R.string.title_error, code.getTextResId());
		}
		else {
			mView.showErrorDialog(R.string.title_error, code.getTextResId());
		}

		mDownloadNodeId = 0;
	}



	@Override
	public void onUploadCreated(int batchId, int uploadId, int count, int countReady) {}

	@Override
	public void onUploadStarted(int batchId, int uploadId, int count, int countReady, String name, long size) {}

	@Override
	public void onUploadRunning(int batchId, int uploadId, int count, int countReady, String name, long done, long size) {}

	@Override
	public void onUploadCanceled(int batchId, int uploadId, int count, int countReady, String name) {}

	@Override
	public void onUploadFinished(int batchId, int uploadId, int count, int countReady, String name, long size) {
		// Runs for each finished upload callback, so a batch may check the NPS/review timing more
		// than once.
		showNpsOrAppReview();
	}

	@Override
	public void onUploadFailed(int batchId, int uploadId, int count, int countReady, String name, DreiCloudResponseCode code) {
		// Encryption key and password codes get an error dialog. Other upload failures are not
		// shown here.
		if (code==DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET ||
				code==DreiCloudResponseCode.CRYPTO_PASSWORD_NOT_SET ||
				code==DreiCloudResponseCode.CRYPTO_PASSWORD_INVALID) {
			mView.showErrorDialog(R.string.title_error, code.getTextResId());

			return;
		}
	}



	@Override
	public void onBrandingDownloadFinished() {
		mView.refreshBranding();
	}

	@Override
	public void onBrandingDownloadFailed(BrandingResponseCode code) {}

	private void showNpsOrAppReview() {
		// Each flag is true when its stored next-display time is earlier than now.
		boolean npsTime = mApplication.getUserData().getNpmNextDisplayAt()<System.currentTimeMillis();
		boolean reviewTime = mStates.getAppReviewNextTime() < System.currentTimeMillis();

		// Cases: both due shows the NPS and moves the review one day later, NPS only shows the
		// NPS, review only starts the review, and neither returns.
		if (npsTime) {
			showNps();
		}

		if (!npsTime && !reviewTime) {
			return;
		}

		// When the NPS is shown, postpone the app review by one day
		if (npsTime && reviewTime) {
			mStates.setAppReviewNextTime(System.currentTimeMillis()+86400000L);
		}
		else if (reviewTime) {
			showAppReview();
		}
	}

	private void showNps() {
		Intent intent = new Intent(mActivity, NpsActivity.class);
		mActivity.startActivity(intent);
	}

	private void showAppReview() {
		// Uses the Play Core in-app review API. If requesting the flow fails, it is tried again
		// after 86400000 ms (one day). Once the flow completes, the next review waits 15552000000
		// ms (180 days), whether or not the user left a review.
		final ReviewManager manager = ReviewManagerFactory.create(mActivity);

		Task<ReviewInfo> flow = manager.requestReviewFlow();

		flow.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (!task.isSuccessful()) {
					mStates.setAppReviewNextTime(System.currentTimeMillis()+ 86400000L);

					return;
				}

				ReviewInfo reviewInfo = task.getResult();

				Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);

				flow.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						mStates.setAppReviewNextTime(System.currentTimeMillis()+ 15552000000L);
					}
				});
			}
		});
	}

	@Override
	protected void showError(DreiCloudResponseCode code) {
		// The two encryption codes open the matching password dialog, and every other code goes to
		// the base class.
		if (code==DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET) {
			mView.showSetEncryptionPasswordDialog();
		}
		else if (code==DreiCloudResponseCode.CRYPTO_PASSWORD_NOT_SET) {
			mView.showEnterEncryptionPasswordDialog();
		}
		else {
			super.showError(code);
		}
	}

		/**
		 * Both open paths build the same view intent. openFileWith wraps it in a chooser titled
		 * with the open-with string.
		 */
		private void openFile(NodeData nodeData) {
			Intent intent = createOpenIntent(nodeData);

			if (checkOpenIntent(intent)) {
				sendOpenIntent(intent);
			}
		}

		private void openFileWith(NodeData nodeData) {
			Intent intent = createOpenIntent(nodeData);

			if (checkOpenIntent(intent)) {
				sendOpenIntent(Intent.createChooser(intent, mApplication.getString(R.string.action_open_with)));
			}
		}

			/**
			 * The data URI points at the downloads provider entry for the node id. The MIME type
			 * falls back to "application/" plus the extension when it cannot be determined.
			 */
			private Intent createOpenIntent(NodeData nodeData) {
				String extension = nodeData.getExtension();

				String mimeType = FileUtils.determineMimeTypeFromExtension(mApplication, extension);

				if (mimeType == null) {
					mimeType = "application/" + extension;
				}

				Uri uri = FilesProviderContract.Downloads.buildUri(nodeData.getId());

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mimeType);

				return intent;
			}

			private boolean checkOpenIntent(Intent intent) {
				PackageManager packageManager = mActivity.getPackageManager();

				int flags = 0;

				// With flags 0 all matching activities are listed. An empty list means no app can
				// open the type, so an error dialog is shown and false is returned.
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent, flags);

				Boolean isIntentSafe = list.isEmpty();

				if (isIntentSafe) {
					Log.e(LOG_TAG, "Could not find application for + '"+intent.getType()+"'!");

					mView.showErrorDialog(R.string.title_error, R.string.message_e_unknown_file);

					return false;
				}
				else {
					return true;
				}
			}

			private void sendOpenIntent(Intent intent) {
				// Starts the intent only if some activity resolves it. For a chooser intent, that
				// is the system chooser.
				ComponentName componentName = intent.resolveActivity(mActivity.getPackageManager());

				if (componentName != null) {
					mActivity.startActivity(intent);
				}
			}

	/**
	 * Wraps a NodeFetcher.Handler so the encryption check runs first. On any non-success code,
	 * showError runs (which may open a password dialog) and the wrapped handler is not called.
	 */
	private class EncryptionCheckWrapper implements NodeFetcher.Handler {
		private NodeFetcher.Handler mWrappedHandler;

		public EncryptionCheckWrapper(NodeFetcher.Handler handler) {
			mWrappedHandler = handler;
		}

		@Override
		public void handle(NodeData nodeData) {
			DreiCloudResponseCode code = mEncryptionCheckHelper.check(nodeData);

			if (!code.isSuccess()) {
				showError(code);

				return;
			}

			mWrappedHandler.handle(nodeData);
		}
	}
}
