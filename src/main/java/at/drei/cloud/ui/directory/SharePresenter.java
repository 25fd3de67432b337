/*
 * Runs the share screen: the user browses the remote directory tree and uploads the shared URIs
 * into the chosen folder. Navigation is a stack of node ids with root 0 at the bottom; each push
 * or pop fetches that directory's children and starts a sync, while the view's fragment stack
 * follows. Service listeners are set only between onResume and onPause. Picking a target fetches
 * the top node, runs an encryption check, then starts the upload and finishes. Network errors get
 * retry UI, and the two crypto error codes open password dialogs.
 */
package at.drei.cloud.ui.directory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import at.drei.cloud.DreiCloudConstants.LayoutType;
import at.drei.cloud.R;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.node.NodeFetchServiceAdapter;
import at.drei.cloud.service.node.NodeSyncServiceAdapter;
import at.drei.cloud.service.upload.UploadServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;
import at.drei.cloud.ui.crypto.EncryptSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SharePresenter extends AuthBasePresenter implements ShareContract.Presenter,
        NodeFetchServiceAdapter.Listener, NodeSyncServiceAdapter.Listener, UploadServiceAdapter.Listener {

    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_ACTION_HANDLED = "action_handled";

    private ShareContract.View mView;

    /**
     * Makes handleShareAction run once per set of URIs; setNewParameters resets it, and it is
     * saved so a recreation does not run it again.
     */
    private boolean mActionHandled = false;

    /**
     * The bottom entry is root 0, so a size of 1 means the root is shown; e.g. root, then folder
     * 12, then folder 34 gives [0, 12, 34].
     */
    private Stack<Long> mPathNodeIds = new Stack<>();

    // Shared Actions Data
    private ArrayList<Uri> mSourceUris;

    private NodeDataDao mNodeDao;
    private NodeFetchServiceAdapter mNodeFetchService;
    private NodeFetcher mNodeFetcher;
    private NodeSyncServiceAdapter mNodeSyncService;
    private UploadServiceAdapter mUploadService;

    private EncryptionCheckHelper mEncryptionCheckHelper;

    // Layout Data
    private LayoutType mLayoutType;

    public SharePresenter(AppCompatActivity activity) {
        super(activity);

        mNodeDao = mApplication.getDatabase().nodeDataDao();

        mNodeFetcher = new NodeFetcher(mApplication);
        mNodeFetchService = new NodeFetchServiceAdapter(mApplication);
        mNodeSyncService = new NodeSyncServiceAdapter(mApplication);
        mUploadService = new UploadServiceAdapter(mApplication);
        mEncryptionCheckHelper = new EncryptionCheckHelper(mApplication);

        // Read from settings here and again in onRestart, so a change made elsewhere is picked up.
        mLayoutType = mApplication.getSettings().getLayoutType();
    }

    @Override
    public void setView(ShareContract.View view) {
        super.setView(view);

        mView = view;
    }

    @Override
    public void setParameters(ArrayList<Uri> sourceUris) {
        mSourceUris = sourceUris;
    }

    @Override
    public void setNewParameters(ArrayList<Uri> sourceUris) {
        mSourceUris = sourceUris;
        mActionHandled = false;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        mActionHandled = savedInstanceState.getBoolean(STATE_ACTION_HANDLED, false);
        // Ids are pushed in array order; onSaveState writes the bottom entry first, so the same
        // top comes back.
        long[] pathNodeIds  = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);

        if (pathNodeIds != null) {
            for (long nodeId : pathNodeIds) {
                mPathNodeIds.push(nodeId);
            }
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putBoolean(STATE_ACTION_HANDLED, mActionHandled);

        // Stack.get(i) indexes from the bottom, so the array runs from root to current directory.
        long[] pathNodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); ++i)
            pathNodeIds[i] = mPathNodeIds.get(i);

        outState.putLongArray(STATE_PATH_NODE_IDS, pathNodeIds);
    }

    @Override
    public void onRestart() {
        mLayoutType = mApplication.getSettings().getLayoutType();
    }

    @Override
    public void onStart() {

        // Without a login the activity closes before the share action is checked.
        if (!mApplication.isLoggedIn()) {

            Toast.makeText(mActivity, R.string.message_e_not_logged_in, Toast.LENGTH_LONG).show();
            mActivity.finish();
            return;
        }

        if (!mActionHandled) {
            handleShareAction();
            mActionHandled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerServiceListeners();

        // An empty stack means a first start, so the root is set up; otherwise only the current
        // top directory is refreshed.
        if (mPathNodeIds.isEmpty()) {
            handleShowRootDirectory();
        } else {
            fetchChildNodes(mPathNodeIds.peek());
            syncNodes(false);
        }

        updateToolbarButtons();
        updateFabState();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterServiceListeners();
    }

    /* Service Listener */

    private void registerServiceListeners() {
        mNodeFetchService.setListener(this);
        mNodeSyncService.setListener(this);
        mUploadService.setListener(this);
    }

    private void unregisterServiceListeners() {
        mNodeFetchService.setListener(null);
        mNodeSyncService.setListener(null);
        mUploadService.setListener(null);
    }

    /* Basic Data */

    @Override
    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    /* Directory Data */

    @Override
    public LiveData<NodeData> getNode(long nodeId) {
        return mNodeDao.getNodeLiveData(nodeId);
    }

    /* Child Node Data */

    @Override
    public LiveData<List<NodeData>> getChildNodes(long parentId) {
        return mNodeDao.getChildNodesLiveData(parentId);
    }

    /* Share Actions */

    private void handleShareAction() {

        // An empty URI list leaves nothing to upload, so an error dialog shows the
        // SEND_INVALID_DATA text.
        if (mSourceUris.isEmpty()) {
            mView.showShareErrorDialog(R.string.title_error, DreiCloudResponseCode.SEND_INVALID_DATA.getTextResId());
        }
    }

    /* Events */

    @Override
    public void handleBackNavigation() {

        // At the root, back closes the activity instead of popping the last entry.
        if (mPathNodeIds.size() <= 1) {
            mActivity.finish();
            return;
        }

        // Pop, then peek the new top: from [0, 12, 34] this drops 34 and refreshes 12.
        mPathNodeIds.pop();
        long parentId = mPathNodeIds.peek();
        fetchChildNodes(parentId);
        syncNodes(false);

        mView.popFragmentStack();
        updateToolbarButtons();
        updateFabState();
    }

    private void handleShowRootDirectory() {

        // A new stack replaces any existing path, so the root is always the only entry.
        mPathNodeIds = new Stack<>();
        mPathNodeIds.push(0L);

        fetchChildNodes(0L);
        syncNodes(false);

        mView.showRootDirectoryFragment();

        updateFabState();
    }

    @Override
    public void handleShowDirectory(long nodeId) {

        mPathNodeIds.push(nodeId);

        fetchChildNodes(nodeId);
        syncNodes(false);

        mView.showDirectoryFragment(nodeId);
        mView.showToolbarBackButton();

        updateFabState();
    }

    private void updateToolbarButtons() {
        // A close button is shown at the root and a back button at any deeper level.
        if (mPathNodeIds.size() <= 1) {
            mView.showToolbarCloseButton();
        } else {
            mView.showToolbarBackButton();
        }
    }

    private void updateFabState() {
        // The button is enabled only below the root, so root 0 can never be picked as a target.
        boolean isEnabled = mPathNodeIds.size() > 1;
        mView.setFabEnabled(isEnabled);
    }

    @Override
    public void handleChangeLayout() {
        // Toggles between the two types, stores the choice, and tells the view to switch.
        mLayoutType = (mLayoutType == LayoutType.LIST) ? LayoutType.GRID : LayoutType.LIST;

        mApplication.getSettings().setLayoutType(mLayoutType);

        mView.setLayout(mLayoutType);
    }

    @Override
    public void handleSetEncryptionPassword() {
        Intent intent = new Intent(mActivity, EncryptSetupActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void handlePickNode() {

        // The current top directory is fetched, and the encryption check runs before the upload
        // handler.
        mNodeFetcher.fetch(mPathNodeIds.peek(), new EncryptionCheckWrapper(new NodeFetcher.Handler() {

            @Override
            public void handle(NodeData node) {

                executeUpload(node.getId(), mSourceUris);

                // Finishes as soon as the upload is queued; onUploadStarted would finish it as
                // well.
                mActivity.finish();
            }
        }));
    }

    @Override
    public void handleRetryFetchNode(long nodeId) {
        fetchChildNodes(nodeId);
    }

    @Override
    public void handleRetrySyncNodes() {
        syncNodes(true);
    }

    /* Services */

    private void fetchChildNodes(long parentId) {
        mNodeFetchService.fetchChildNodes(parentId);
    }

    private void syncNodes(boolean syncAll) {
        mNodeSyncService.syncNodes(syncAll);
    }

    private void executeUpload(long destinationId, @NonNull ArrayList<Uri> sourceUris) {
        // The batch id comes from the application's shared states.
        int batchId = mApplication.getStates().getUploadBatchId();

        mUploadService.uploadFiles(batchId, destinationId, sourceUris);
    }

    /* Service Callback Methods */

    @Override
    public void onNodeFetchSuccess(long parentId) {
        // silently succeed
    }

    @Override
    public void onNodeFetchError(long parentId, DreiCloudResponseCode errorCode) {
        // Network failures show retry UI tied to parentId, which calls back through
        // handleRetryFetchNode; other codes go through showError.
        if (errorCode.isNetworkError()) {
            mView.showFetchNodeError(parentId);
        } else {
            showError(errorCode);
        }
    }

    @Override
    public void onNodeSyncError(DreiCloudResponseCode errorCode) {
        if (errorCode.isNetworkError()) {
            // Retry for this error calls handleRetrySyncNodes, which syncs with syncAll true.
            mView.showSyncNodesError();
        } else {
            showError(errorCode);
        }
    }

    /* Upload interactions */

    @Override
    public void onUploadCreated(int batchId, int uploadId, int totalUploads, int totalFiles) {

    }

    @Override
    public void onUploadStarted(int batchId, int uploadId, int totalUploads, int totalFiles, String name, long totalBytesToSend) {
        // The first started upload closes the share screen with RESULT_OK.
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    @Override
    public void onUploadRunning(int batchId, int uploadId, int totalUploads, int totalFiles, String name, long bytesWritten, long totalBytesExpectedToWrite) {

    }

    @Override
    public void onUploadFinished(int batchId, int uploadId, int totalUploads, int totalFiles, String name, long bytesWritten) {

    }

    @Override
    public void onUploadFailed(int batchId, int uploadId, int totalUploads, int totalFiles, String name, DreiCloudResponseCode errorCode) {
        // Failures go through showError, so crypto codes open password dialogs.
        showError(errorCode);
    }

    @Override
    public void onUploadCanceled(int batchId, int uploadId, int totalUploads, int totalFiles, String name) {

    }

    /* Error handling */

    @Override
    protected void showError(DreiCloudResponseCode errorCode) {

        // A missing key pair asks the user to set a password, and a password that is not set asks
        // the user to enter one; other codes use the base handler.
        if (errorCode == DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET) {
            mView.showSetEncryptionPasswordDialog();
        } else if (errorCode == DreiCloudResponseCode.CRYPTO_PASSWORD_NOT_SET) {
            mView.showEnterEncryptionPasswordDialog();
        } else {
            super.showError(errorCode);
        }
    }

    /* Helper */

    private class EncryptionCheckWrapper implements NodeFetcher.Handler {

        private NodeFetcher.Handler mWrappedHandler;

        public EncryptionCheckWrapper(NodeFetcher.Handler handler) {
            mWrappedHandler = handler;
        }

        @Override
        public void handle(NodeData node) {
            // A failed check shows the error and stops, so the wrapped handler, and so the upload,
            // runs only for a node that passes.
            DreiCloudResponseCode code = mEncryptionCheckHelper.check(node);

            if (!code.isSuccess()) {
                showError(code);
                return;
            }

            mWrappedHandler.handle(node);
        }
    }
}
