package at.drei.cloud.ui.directory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import at.drei.cloud.DreiCloudConstants.LayoutType;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.node.NodeFetchServiceAdapter;
import at.drei.cloud.service.node.NodeSyncServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;
import at.drei.cloud.ui.crypto.EncryptSetupActivity;

import java.util.List;
import java.util.Stack;

/**
 * Drives the picker. It tracks the path of opened directories, triggers fetch and sync, decides
 * when the fab is enabled, and returns the picked node id as the activity result.
 */
public class PickerPresenter extends AuthBasePresenter
        implements PickerContract.Presenter, NodeFetchServiceAdapter.Listener, NodeSyncServiceAdapter.Listener {

    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_IN_ILLEGAL_NODE = "in_illegal_node";

    private PickerContract.View mView;

    private NodeDataDao mNodeDao;
    private NodeFetcher mNodeFetcher;
    private NodeFetchServiceAdapter mNodeFetchService;
    private NodeSyncServiceAdapter mNodeSyncService;
    private EncryptionCheckHelper mEncryptionCheckHelper;

    /**
     * The top of the stack is the directory on screen. Once the root is shown, the bottom is 0, so
     * a size of 1 or less means the user is at the root.
     */
    private Stack<Long> mPathNodeIds = new Stack<>();
    private long mParentNodeId;
    /**
     * Ids listed here count as illegal targets. The array must be set through setParameters before
     * navigating, because it is iterated without a null check.
     */
    private long[] mNodeIds;
    private boolean mCheckEncryptionSetup;
    private boolean mInIllegalNode = false;
    private LayoutType mLayoutType;

    public PickerPresenter(AppCompatActivity activity) {
        super(activity);

        // Get node data access object and web service access object
        mNodeDao = mApplication.getDatabase().nodeDataDao();
        mNodeFetcher = new NodeFetcher(mApplication);
        mNodeFetchService = new NodeFetchServiceAdapter(mApplication);
        mNodeSyncService = new NodeSyncServiceAdapter(mApplication);

        // Get misc helpers
        mEncryptionCheckHelper = new EncryptionCheckHelper(mApplication);

        // Get current layout type
        mLayoutType = mApplication.getSettings().getLayoutType();
    }

    @Override
    public void setView(PickerContract.View view) {
        super.setView(view);

        mView = view;
    }

    @Override
    public void setParameters(long parentNodeId, long[] nodeIds, boolean check) {
        mParentNodeId = parentNodeId;
        mNodeIds = nodeIds;
        mCheckEncryptionSetup = check;
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // With no bundle the stack stays empty, and onResume then shows the root.
        if (bundle == null) {
            return;
        }
        long[] nodeIds = bundle.getLongArray(STATE_PATH_NODE_IDS);
        if (nodeIds != null) {
            // Pushed in array order; onSaveState writes from bottom to top, so the last id becomes
            // the top again.
            for (long nodeId : nodeIds) {
                mPathNodeIds.push(nodeId);
            }
        }
        mInIllegalNode = bundle.getBoolean(STATE_IN_ILLEGAL_NODE);
    }

    @Override
    public void onSaveState(Bundle state) {
        // Stack.get walks from the bottom, so index 0 is the root.
        long[] nodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); i++) {
            nodeIds[i] = mPathNodeIds.get(i);
        }
        state.putLongArray(STATE_PATH_NODE_IDS, nodeIds);
        state.putBoolean(STATE_IN_ILLEGAL_NODE, mInIllegalNode);
    }

    /**
     * Re-read on every start, so a layout chosen elsewhere while stopped is picked up.
     */
    @Override
    public void onStart() {
        // Get current layout type from settings
        mLayoutType = mApplication.getSettings().getLayoutType();
    }

    @Override
    public void onResume() {
        // Listeners are set here and cleared in onPause, so this presenter is only the listener
        // while resumed.
        super.onResume();

        // Listen to node fetch and sync results
        registerServiceListeners();

        // Fetch root or restore directory(s)
        if (mPathNodeIds.isEmpty()) {
            // Display root directory
            handleShowRootDirectory();
        } else {
            // Fetch nodes of current directory
            fetchChildNodes(mPathNodeIds.peek());
            // Navigation never forces a sync; only handleRetrySyncNodes does.
            syncNodes(false);
        }

        // Update active toolbar buttons
        updateToolbarButtons();
        // Update active fab
        updateFabState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister node fetch and sync listeners
        unregisterServiceListeners();
    }

    private void registerServiceListeners() {
        mNodeFetchService.setListener(this);
        mNodeSyncService.setListener(this);
    }

    private void unregisterServiceListeners() {
        mNodeFetchService.setListener(null);
        mNodeSyncService .setListener(null);
    }

    @Override
    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    @Override
    public LiveData<NodeData> getNode(long nodeId) {
        return mNodeDao.getNodeLiveData(nodeId);
    }

    @Override
    public LiveData<List<NodeData>> getChildNodes(long nodeId) {
        // Watch for live data changes on child nodes
        return mNodeDao.getChildNodesLiveData(nodeId);
    }

    /**
     * At the root, back closes the activity. Otherwise pop leaves at least one id, so the
     * following peek is safe.
     */
    @Override
    public void handleBackNavigation() {
        // Check if we are at the root of the navigation tree
        if (mPathNodeIds.size() <= 1) {
            // Finish activity and stop execution of current method
            mActivity.finish();
            return;
        }

        // Get ID from before navigation step
        long illegalNodeId = mPathNodeIds.pop();

        // Fetch information of underlying directory
        fetchChildNodes(mPathNodeIds.peek());
        syncNodes(false);

        // Request view to switch back to underlying fragment
        mView.popFragmentStack();

        // Update illegal node status, because we are no longer in it
        for (long nodeId : mNodeIds) {
            // Only leaving one of mNodeIds itself clears the flag; backing out of a directory
            // below it leaves the flag set.
            if (nodeId == illegalNodeId) {
                mInIllegalNode = false;
                break;
            }
        }

        // Update toolbar buttons
        updateToolbarButtons();
        // Update fab state
        updateFabState();
    }

    /**
     * Discards any previous path. The single entry 0 marks the root for the toolbar and fab
     * checks; onResume updates the toolbar afterwards.
     */
    private void handleShowRootDirectory() {
        // Create new stack for navigation tree back references
        mPathNodeIds = new Stack<>();
        // Record currently shown node data ID
        mPathNodeIds.push(0l);
        // Fetch root directory data
        fetchChildNodes(0);
        // Sync directory data
        syncNodes(false);
        // Request view to show root directory fragment
        mView.showRootDirectoryFragment();
        // Update fab state
        updateFabState();
    }

    /**
     * Pushed first, so the fab check below already sees the new directory.
     */
    @Override
    public void handleShowDirectory(long nodeId) {
        // Record currently shown node data ID so we can return to that
        // state if the user presses back button
        mPathNodeIds.push(nodeId);
        // Fetch directory data
        fetchChildNodes(nodeId);
        // Sync directory data
        syncNodes(false);
        // Request view to switch to target fragment
        mView.showDirectoryFragment(nodeId);

        // Check whether user has now moved inside an illegal node
        for (long tmpNodeId : mNodeIds) {
            if (tmpNodeId == nodeId) {
                mInIllegalNode = true;
                break;
            }
        }

        // Update toolbar buttons
        mView.showToolbarBackButton();
        // Update fab state
        updateFabState();
    }

    private void updateToolbarButtons() {
        if (mPathNodeIds.size() <= 1) {
            // If there are no underlying directories (back stack is empty)
            // enable app close operation
            mView.showToolbarCloseButton();
        } else {
            // If there are underlying directories (back stack is not empty)
            // enable back navigation operation
            mView.showToolbarBackButton();
        }
    }

    /**
     * The fab is disabled at the root, in mParentNodeId, and anywhere the illegal flag is set.
     * peek returns a Long that is unboxed, so ids are compared by value. Example: with path [0, 5,
     * 9] and parent 5, the fab is enabled at 9.
     */
    private void updateFabState() {
        // Check if we are at the root directory
        if (mPathNodeIds.size() <= 1) {
            // Disable fab
            mView.setFabEnabled(false);
        }
        // Check if we are in parent directory
        else if (mPathNodeIds.peek() == mParentNodeId) {
            // Disable fab
            mView.setFabEnabled(false);
        }
        // Check if we are in illegal directory
        else if (mInIllegalNode) {
            // Disable fab
            mView.setFabEnabled(false);
        }
        // All other directories
        else {
            // Enable fab
            mView.setFabEnabled(true);
        }
    }

    /**
     * Toggles between the two layouts, stores the choice in settings and tells the view.
     */
    @Override
    public void handleChangeLayout() {
        // Determine new layout type
        mLayoutType = mLayoutType == LayoutType.LIST ? LayoutType.GRID : LayoutType.LIST;
        // Write current layout type to settings
        mApplication.getSettings().setLayoutType(mLayoutType);
        // Notify view of layout change
        mView.setLayout(mLayoutType);
    }

    @Override
    public void handleSetEncryptionPassword() {
        Intent intent = new Intent(mActivity, EncryptSetupActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void handlePickNode() {
        // Picks the directory currently on screen; this needs a non-empty stack.
        mNodeFetcher.fetch(mPathNodeIds.peek(), new EncryptionCheckWrapper(new NodeFetcher.Handler() {
            public void handle(NodeData node) {
                Intent intent = new Intent();
                intent.putExtra("target_node_id", node.getId());
                mActivity.setResult(Activity.RESULT_OK, intent);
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

    private void fetchChildNodes(long nodeId) {
        mNodeFetchService.fetchChildNodes(nodeId);
    }

    private void syncNodes(boolean force) { mNodeSyncService.syncNodes(force); }

    @Override
    public void onNodeFetchSuccess(long nodeId) {
        // Do nothing
    }

    /**
     * Network errors get a retryable error tied to the node id; every other code goes to
     * showError.
     */
    @Override
    public void onNodeFetchError(long nodeId, DreiCloudResponseCode responseCode) {
        // Handle no internet connection error
        if (responseCode.isNetworkError()) {
            mView.showFetchNodeError(nodeId);
            return;
        }

        // Show default error modal
        showError(responseCode);
    }

    @Override
    public void onNodeSyncError(DreiCloudResponseCode responseCode) {
        // Handle no internet connection error
        if (responseCode.isNetworkError()) {
            mView.showSyncNodesError();
            return;
        }

        // Show default error modal
        showError(responseCode);
    }

    @Override
    protected void showError(DreiCloudResponseCode responseCode) {
        // Missing crypto setup opens a dialog instead of the generic error.
        if (responseCode == DreiCloudResponseCode.CRYPTO_KEY_PAIR_NOT_SET) {
            mView.showSetEncryptionPasswordDialog();
        } else if (responseCode == DreiCloudResponseCode.CRYPTO_PASSWORD_NOT_SET) {
            mView.showEnterEncryptionPasswordDialog();
        } else {
            super.showError(responseCode);
        }
    }

    /**
     * Runs the encryption check only when requested in setParameters. A failing code is shown and
     * the wrapped handler is skipped, so no result is returned.
     */
    private class EncryptionCheckWrapper implements NodeFetcher.Handler {

        private NodeFetcher.Handler mWrappedHandler;

        public EncryptionCheckWrapper(NodeFetcher.Handler wrappedHandler) {
            mWrappedHandler = wrappedHandler;
        }

        @Override
        public void handle(NodeData node) {
            if (mCheckEncryptionSetup) {
                DreiCloudResponseCode responseCode = mEncryptionCheckHelper.check(node);
                if (!responseCode.isSuccess()) {
                    showError(responseCode);
                    return;
                }
            }

            mWrappedHandler.handle(node);
        }
    }
}
