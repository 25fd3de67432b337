package at.drei.cloud.ui.directory;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.util.UiUtils;

import java.util.List;
import java.util.Objects;

/**
 * Shows the child nodes of one node as either a list or a grid. Both views always exist, only one
 * is visible, and mAbsListView always points at the visible one, so scroll and selection code must
 * go through it.
 */
public class DirectoryFragment extends Fragment implements ListFragment {

    private static final String LOG_TAG = DirectoryFragment.class.getSimpleName();

    // Arguments
    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    // State keys
    private static final String STATE_LAYOUT_TYPE = "layout_type";
    private static final String STATE_SCROLL_POSITION = "scroll_position";
    private static final String STATE_CHECKED_NODE_IDS = "checked_node_ids";

    // Grid layout
    private static final int COLUMN_WIDTH = 100;
    private static final int COLUMN_SPACING = 1;

    // Views
    protected DirectoryActivity mActivity;
    protected Toolbar mToolbar;
    protected LinearLayout mInfoContainer;
    protected ImageView mInfoIcon;
    protected TextView mInfoTextView;
    private ListView mListView;
    private GridView mGridView;
    private AbsListView mAbsListView;
    private NodesListAdapter mListAdapter;
    private NodesGridAdapter mGridAdapter;

    // Settings
    protected DreiCloudConstants.LayoutType mLayoutType = DreiCloudConstants.LayoutType.LIST;
    protected boolean mEnableCopyMove = true;

    // Other objects
    protected BrandingHelper mBrandingHelper;
    protected DirectoryContract.Presenter mPresenter;

    // Data
    private long mNodeId;
    private LiveData<NodeData> mNode;
    private LiveData<List<NodeData>> mChildNodes;

    // State
    private boolean mIsDirectoryGone = false;
    private boolean mIsDirectoryEmpty = false;
    private int mScrollPosition = 0;
    private boolean mRestoreScrollPosition = false;
    private int mCheckedRoomsCount = 0;
    private long[] mCheckedNodeIds = new long[0];
    private boolean mRestoreCheckedNodeIds = false;

    private Menu mMultiChoiceModeMenu;  // Needed to access action menu icons (set and reset in MultiChoiceModeListener)


    // region Activity lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.v(LOG_TAG, "STATE: onAttach (" + this + ")");

        try {
            // The host must be a DirectoryActivity; every callback and the presenter are reached
            // through it.
            mActivity = (DirectoryActivity) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement " + DirectoryActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(LOG_TAG, "STATE: onCreate (" + this + ")");

        // Set objects
        mPresenter = mActivity.getPresenter();
        // The presenter comes from the activity, so this depends on onAttach having set mActivity
        // first.
        mBrandingHelper = mPresenter.getBrandingHelper();

        // Do some internal tasks (e.g. init data)
        onCreateInternally();

        // The LiveData for the node and its children is already created above, before any saved
        // state is read, so restored state only affects how the data is shown.
        if (savedInstanceState != null) {
            // Restore instance state
            mLayoutType = savedInstanceState.getInt(STATE_LAYOUT_TYPE, 0) == 0 ? DreiCloudConstants.LayoutType.LIST : DreiCloudConstants.LayoutType.GRID;
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
            // The room count is rebuilt when restoreSelection rechecks the saved items.
            mCheckedRoomsCount = 0;
            mCheckedNodeIds = savedInstanceState.getLongArray(STATE_CHECKED_NODE_IDS);
        }

        // Do some internal tasks (e.g. init data, restore state)
        onCreateInternally(savedInstanceState);
    }

    protected void onCreateInternally() {
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mNodeId stays 0, which updateTitle treats as the root.
            mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        }

        loadNodeData();
        loadChildNodeData();
    }

    protected void onCreateInternally(Bundle savedInstanceState) {
        // Override this method in inheriting classes for internal tasks (e.g. init data, restore state)
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "STATE: onCreateView (" + this + ")");

        // Init list adapter
        mListAdapter = new NodesListAdapter(getActivity(), mBrandingHelper);
        mListAdapter.setOnActionClickListener(mOnActionClickListener);

        // Init grid adapter
        mGridAdapter = new NodesGridAdapter(getActivity(), mBrandingHelper);
        mGridAdapter.setOnActionClickListener(mOnActionClickListener);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_directory, container, false);

        // Reference views
        mInfoContainer = rootView.findViewById(R.id.container_info);
        mInfoIcon = rootView.findViewById(R.id.image_info);
        mInfoTextView = rootView.findViewById(R.id.view_info);
        mListView = rootView.findViewById(R.id.list);
        mGridView = rootView.findViewById(R.id.grid);

        // Initialize list view
        mListView.setAdapter(mListAdapter);
        mListView.setVisibility(mLayoutType == DreiCloudConstants.LayoutType.LIST ? View.VISIBLE : View.GONE);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setMultiChoiceModeListener(mMultiChoiceModeListener);
        View mFooterView = inflater.inflate(R.layout.footer_view, null);
        // The footer is added as not selectable, so it is neither clickable nor checkable. It
        // exists only on the list, not the grid.
        mListView.addFooterView(mFooterView, null, false);
        mListView.setFooterDividersEnabled(false);

        // Initialize grid view
        mGridView.setAdapter(mGridAdapter);
        mGridView.setVisibility(mLayoutType == DreiCloudConstants.LayoutType.GRID ? View.VISIBLE : View.GONE);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setMultiChoiceModeListener(mMultiChoiceModeListener);
        setGridColumns();

        // Set general view depending on layout
        mAbsListView = mLayoutType == DreiCloudConstants.LayoutType.LIST ? mListView : mGridView;

        // Do some internal tasks (e.g. init views)
        onCreateViewInternally(inflater, container, savedInstanceState);

        return rootView;
    }

    protected void onCreateViewInternally(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Override this method in inheriting classes for internal tasks (e.g. init views)
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");

        // The toolbar is fetched here, before the observers are registered in onStartInternally,
        // because updateTitle uses it as soon as node data arrives.
        mActivity.registerCallback(this);
        mToolbar = mActivity.getToolbar();

        // Update view if layout preferences changed
        DreiCloudConstants.LayoutType currentLayoutType = mPresenter.getLayoutType();
        // The layout preference may have changed while this fragment was stopped, for example in
        // another screen.
        if (currentLayoutType != mLayoutType) {
            updateLayoutViews(currentLayoutType);
        }

        // Both flags make the next child data delivery reapply the saved scroll position and
        // checks. Each is cleared once applied, so later data updates leave the user's scroll and
        // selection alone.
        mRestoreScrollPosition = true;
        mRestoreCheckedNodeIds = true;

        // Do some internal tasks (e.g. register callbacks, observers)
        onStartInternally();
    }

    protected void onStartInternally() {
        registerNodeDataObserver();
        registerChildNodeDataObserver();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.v(LOG_TAG, "STATE: onPause (" + this + ")");

        // Save scroll position and checked items
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
        mCheckedNodeIds = mAbsListView.getCheckedItemIds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState (" + this + ")");

        // Save instance state
        outState.putInt(STATE_LAYOUT_TYPE, mLayoutType.ordinal());  // Save ordinal number of layout type
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);
        outState.putLongArray(STATE_CHECKED_NODE_IDS, mCheckedNodeIds);

        // Do some internal tasks (e.g. save additional instance state)
        onSaveInstanceStateInternally(outState);

        // Don't move the super call above any custom code!
        super.onSaveInstanceState(outState);
    }

    protected void onSaveInstanceStateInternally(Bundle outState) {
        // Override this method in inheriting classes for internal tasks (e.g. save additional instance state)
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");

        mActivity.unregisterCallback(this);
        // This only unchecks the views. mCheckedNodeIds is kept, so restoreSelection can recheck
        // the same nodes after the next start.
        clearSelection();

        // Do some internal tasks (e.g. unregister callbacks, observers)
        onStopInternally();
    }

    protected void onStopInternally() {
        unregisterNodeDataObserver();
        unregisterChildNodeDataObserver();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.v(LOG_TAG, "STATE: onDetach (" + this + ")");

        // Listeners that can still fire after detach check mActivity for null and return.
        mActivity = null;
    }

    // endregion


    // region Options menu
    // Note that the context menu is handled by AbsListView.MultiChoiceModeListener

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        onCreateOptionsMenuInternally(menu, inflater);

        // Set icon color
        setMenuIconColor(menu);
    }

    protected void onCreateOptionsMenuInternally(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_directory_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelectedInternally(item);
    }

    protected boolean onOptionsItemSelectedInternally(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search is scoped to the node shown by this fragment.
                mActivity.onSearch(mNodeId);
                return true;

            default:
                return false;
        }
    }

    // endregion


    // region Callbacks

    public void onLayoutChange(DreiCloudConstants.LayoutType layoutType) {
        // Save scroll position of old layout view, then update and reload data
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
        updateLayoutViews(layoutType);
        // The scroll position is applied when reloadData delivers data to the new layout view.
        mRestoreScrollPosition = true;
        reloadData();
    }

    public void onFileFilterChange() {
        reloadData();
    }

    public void onSortMethodChange() {
        reloadData();
    }

    @Override
    public void uncheckItems() {
        if (mAbsListView != null) {
            for (int i = 0; i < mAbsListView.getCount(); i++) {
                mAbsListView.setItemChecked(i, false);
            }
        }
        mCheckedNodeIds = new long[0];
    }

    // endregion


    // region Node loaders, callbacks

    private void loadNodeData() {
        mNode = mPresenter.getNode(mNodeId);
    }

    private void registerNodeDataObserver() {
        // Observed with the fragment as lifecycle owner. The same observer instance is removed in
        // onStop, so registration happens once per start.
        mNode.observe(this, mNodeObserver);
    }

    private void unregisterNodeDataObserver() {
        mNode.removeObserver(mNodeObserver);
    }

    private Observer<NodeData> mNodeObserver = new Observer<NodeData>() {
        @Override
        public void onChanged(NodeData nodeData) {
            onNodeDataLoaded(nodeData);
        }
    };

    private void onNodeDataLoaded(NodeData nodeData) {
        // Update state (no node data means the directory is gone)
        mIsDirectoryGone = nodeData == null;

        updateTitle(nodeData);
        updateInfoViews();
    }

    private void loadChildNodeData() {
        mChildNodes = mPresenter.getChildNodes(mNodeId);
    }

    private void registerChildNodeDataObserver() {
        mChildNodes.observe(this, mChildNodesObserver);
    }

    private void unregisterChildNodeDataObserver() {
        mChildNodes.removeObserver(mChildNodesObserver);
    }

    private Observer<List<NodeData>> mChildNodesObserver = new Observer<List<NodeData>>() {
        @Override
        public void onChanged(List<NodeData> nodeData) {
            onChildNodeDataLoaded(nodeData);
        }
    };

    private void onChildNodeDataLoaded(List<NodeData> nodeData) {
        // Update state
        mIsDirectoryEmpty = nodeData == null || nodeData.size() < 1;

        // The data must be in the adapter first, because restoring scroll and selection looks up
        // positions and item IDs in it.
        swapData(nodeData);
        restoreScrollPosition();
        restoreSelection();
        updateInfoViews();
    }

    protected void reloadData() {
        // The observer is removed from the old LiveData before the field is replaced; otherwise
        // the old instance would keep delivering. When the fragment is not visible, onStart
        // registers on the new LiveData instead.
        if (isVisible()) {
            // Unregister for updates to avoid unnecessary calls
            unregisterChildNodeDataObserver();
        }

        loadChildNodeData();

        if (isVisible()) {
            // Register again for updates
            registerChildNodeDataObserver();
        }
    }

    // endregion


    // region Helpers

    protected void swapData(List<NodeData> newNodeData) {
        // The inactive adapter gets null, so only the visible view holds data.
        if (mLayoutType == DreiCloudConstants.LayoutType.LIST) {
            mListAdapter.replaceData(newNodeData);
            mGridAdapter.replaceData(null);
        }
        else {
            mListAdapter.replaceData(null);
            mGridAdapter.replaceData(newNodeData);
        }
    }

    protected void restoreScrollPosition() {
        if (!mRestoreScrollPosition) {
            return;
        }

        // Posted so setSelection runs after the view has processed the new adapter data. The flag
        // is cleared only once the selection has actually been applied.
        mAbsListView.post(new Runnable() {
            @Override
            public void run() {
                mAbsListView.setSelection(mScrollPosition);
                mRestoreScrollPosition = false;
            }
        });
    }

    protected void restoreSelection() {
        if (!mRestoreCheckedNodeIds) {
            return;
        }

        // An empty saved selection while items are still checked means everything is unchecked.
        // With both empty, nothing changes.
        if (mCheckedNodeIds.length == 0 && mAbsListView.getCheckedItemCount() > 0) {
            // No saved selection: uncheck all items
            for (int i = 0; i < mAbsListView.getCount(); i++) {
                mAbsListView.setItemChecked(i, false);
            }
        }
        else {
            // Check the item with each saved node ID
            for (long itemId : mCheckedNodeIds) {
                for (int i = 0; i < mAbsListView.getCount(); i++) {
                    if (mAbsListView.getItemIdAtPosition(i) == itemId) {
                        mAbsListView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        }

        // The selection is restored only once per start, not on every data update.
        mRestoreCheckedNodeIds = false;
    }

    protected void clearSelection() {
        if (mAbsListView != null) {
            for (int i = 0; i < mAbsListView.getCount(); i++) {
                mAbsListView.setItemChecked(i, false);
            }
        }
    }

    // endregion


    // region Update views

    private void updateTitle(NodeData node) {
        // Custom toolbar content is cleared and hidden each time, so only the plain title shows.
        FrameLayout toolbarContent = mToolbar.findViewById(R.id.toolbar_content);
        toolbarContent.removeAllViews();
        toolbarContent.setVisibility(View.GONE);

        if (node == null) {
            mToolbar.setTitle(R.string.activity_title_node_gone);
        }
        else if (mNodeId == 0L) {
            mToolbar.setTitle(R.string.activity_title_node_root);
        }
        else {
            mToolbar.setTitle(node.getName());
        }
    }

    private void updateInfoViews() {
        // The gone state wins over the empty state; the list views stay as they are and only the
        // info container toggles.
        if (mIsDirectoryGone) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_error_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_gone));
        }
        else if (mIsDirectoryEmpty) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_file_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_empty));
        }
        else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    private void updateLayoutViews(DreiCloudConstants.LayoutType layoutType) {
        mListView.setVisibility(layoutType == DreiCloudConstants.LayoutType.LIST ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(layoutType == DreiCloudConstants.LayoutType.GRID ? View.VISIBLE : View.GONE);

        // Both the reference and mLayoutType change together. swapData and the click listeners
        // pick the adapter from mLayoutType and the view from mAbsListView, so they must agree.
        mAbsListView = layoutType == DreiCloudConstants.LayoutType.LIST ? mListView : mGridView;
        mLayoutType = layoutType;
    }

    public void setViewColors() {
        // mMultiChoiceModeMenu is null unless selection mode is active. The adapters are redrawn
        // so items pick up the current branding colors.
        setMenuIconColor(mMultiChoiceModeMenu);
        mListAdapter.notifyDataSetChanged();
        mGridAdapter.notifyDataSetChanged();
    }

    private void setMenuIconColor(Menu menu) {
        int color = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarMenuIconColor(menu, color);
    }

    // endregion


    // region Listeners (ListView, GridView, NodesAdapter, MultiChoiceModeListener)

    /**
     * Scroll listener to be used for ListView and GridView adapters.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Nothing to do
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mActivity == null) {
                return;
            }

            // The top of the first child is negative once it is partly scrolled out. The top
            // counts as reached only when item 0 is first and its top is at or below the view
            // edge.
            int topRowPixelOffset = 0;
            if (view != null && view.getChildCount() > 0) {
                topRowPixelOffset = view.getChildAt(0).getTop();
            }

            // Notify activity whether the top of the list is reached
            mActivity.onTopReached(firstVisibleItem == 0 && topRowPixelOffset >= 0);
        }
    };

    /**
     * Listener to be used for setting item click events.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Don't process if there are checked items
            if (mAbsListView.getCheckedItemCount() > 0) {
                return;
            }

            if (mActivity == null) {
                return;
            }

            // Positions map to the adapter of the active layout; the inactive adapter holds no
            // data.
            NodeData item = (mLayoutType == DreiCloudConstants.LayoutType.LIST ? mListAdapter : mGridAdapter).getItem(position);
            onItemClicked(item);
        }
    };

    protected void onItemClicked(NodeData node) {
        String nodeType = node.getType();

        // Rooms and folders open as directories. Any other type, including null, is opened as a
        // file.
        if (Objects.equals(nodeType, "room") || Objects.equals(nodeType, "folder")) {
            mActivity.onDirectoryClicked(node.getId());
        } else {
            mActivity.onFileClicked(node.getId());
        }
    }

    /**
     * Listener for clicks on the action button of adapter items.
     */
    private NodesAdapter.OnActionClickListener mOnActionClickListener = new NodesAdapter.OnActionClickListener() {
        @Override
        public void onActionClick(NodeData node) {
            if (mActivity == null) {
                return;
            }

            onActionClicked(node);
        }
    };

    protected void onActionClicked(NodeData node) {
        mActivity.onMoreClicked(node.getId());
    }

    /**
     * Listener to be used for MultiChoiceModeListener in list view and grid view.
     */
    private AbsListView.MultiChoiceModeListener mMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        /**
         * Inflate the context action menu for the current multi choice mode.
         *
         * @param mode Action mode used for contextual action bar menu.
         * @param menu Menu to be inflated.
         * @return True to indicate that it was successfully inflated.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Notify activity
            mActivity.onSelectionStateChanged(true);

            // Disable actions from creating callbacks on ListView items
            mListAdapter.setActionAvailable(false);
            mGridAdapter.setActionAvailable(false);

            // Save menu for later access
            mMultiChoiceModeMenu = menu;

            // Inflate action
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_directory_context, menu);

            // Set title to checked items count
            mode.setTitle(String.valueOf(mAbsListView.getCheckedItemCount()));

            // Show copy and move actions only if no rooms are checked
            boolean hasRooms = mCheckedRoomsCount > 0;
            menu.findItem(R.id.action_copy).setVisible(mEnableCopyMove && !hasRooms);
            menu.findItem(R.id.action_move).setVisible(mEnableCopyMove && !hasRooms);

            // Set color for action menu
            setMenuIconColor(menu);

            return true;
        }

        /**
         * Called every time the menu should be prepared prior to being shown.
         *
         * @param mode Action mode used for contextual action bar menu.
         * @param menu Inflated action menu.
         * @return True.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hide copy and move action if a room is selected
            boolean hasRooms = mCheckedRoomsCount > 0;
            menu.findItem(R.id.action_copy).setVisible(mEnableCopyMove && !hasRooms);
            menu.findItem(R.id.action_move).setVisible(mEnableCopyMove && !hasRooms);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Retrieve currently checked items
            long[] checkedNodeIds = mAbsListView.getCheckedItemIds();

            // If activity is inaccessible, or for whatever reason no item is checked, finish mode and stop processing
            if (mActivity == null || checkedNodeIds == null || checkedNodeIds.length == 0) {
                mode.finish();
                return false;
            }

            switch (item.getItemId()) {
                case R.id.action_copy:
                    mActivity.onCopyNodes(checkedNodeIds);
                    return true;
                case R.id.action_delete:
                    mActivity.onDeleteNodes(checkedNodeIds);
                    return true;
                case R.id.action_move:
                    mActivity.onMoveNodes(checkedNodeIds);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset rooms counter
            mCheckedRoomsCount = 0;

            // Notify activity
            mActivity.onSelectionStateChanged(false);

            // Enable actions in ListView items
            mListAdapter.setActionAvailable(true);
            mGridAdapter.setActionAvailable(true);

            // Reset menu instance
            mMultiChoiceModeMenu = null;
        }

        /**
         * Called when an item is checked and unchecked during selection mode.
         *
         * @param mode     ActionMode being used.
         * @param position Adapter position of the item that was checked or unchecked.
         * @param id       Adapter ID of the item that was checked or unchecked.
         * @param checked  True if the item is now checked, false if the item is now unchecked.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int checkedItemCount = mAbsListView.getCheckedItemCount();

            // Update room counter (disables copy and move actions if selected)
            NodeData node = (mLayoutType == DreiCloudConstants.LayoutType.LIST ? mListAdapter : mGridAdapter).getItem(position);
            // The room counter goes up on check and down on uncheck of a room, and is reset to 0
            // only in onDestroyActionMode.
            String nodeType = node != null ? node.getType() : null;
            if (Objects.equals(nodeType, "room")) {
                if (checked) {
                    mCheckedRoomsCount++;
                }
                else {
                    mCheckedRoomsCount--;
                }
            }

            // Update title to checked items count
            mode.setTitle(String.valueOf(checkedItemCount));

            // Update action menu only if one or two items are checked or a room was (un)checked
            if (checkedItemCount == 1 || checkedItemCount == 2 || Objects.equals(nodeType, "room")) {
                mode.invalidate();
            }
        }
    };

    // endregion


    // region Other

    private void setGridColumns() {
        // Set number of columns dynamically depending on width of grid view
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered and fires on every layout pass. A column count of
                // 0 means not set yet, so the count is computed only once.
                if (mGridAdapter.getColumnCount() == 0) {
                    // Integer division over the pixel width: 1080 / (100 + 1) gives 10 columns.
                    // Before layout the width is 0, giving 0, which is skipped.
                    final int numColumns = (int) Math.floor(mGridView.getWidth() / (COLUMN_WIDTH + COLUMN_SPACING));
                    if (numColumns > 0) {
                        mGridAdapter.setColumnCount(numColumns);
                    }
                }
            }
        });
    }

    // endregion

}
