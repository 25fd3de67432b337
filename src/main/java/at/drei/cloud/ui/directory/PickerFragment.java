/*
 * Shows the child nodes of one directory, chosen by the node id in the fragment arguments, as
 * either a list or a grid, and passes taps on rooms and folders to the hosting PickerActivity. The
 * node and its children arrive as LiveData from the activity's presenter. They are obtained in
 * onCreate, observed between onStart and onStop, and each delivery updates the info banner and the
 * active adapter. Only one of the two views is visible at a time, and updateLayoutViews switches
 * mLayoutType, mAbsListView and view visibility together. The first visible position is captured
 * before a layout change or pause and reapplied after the next child-list delivery.
 */
package at.drei.cloud.ui.directory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.DreiCloudConstants.LayoutType;
import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;

import java.util.List;
import java.util.Objects;

public class PickerFragment extends Fragment {

    /**
     * Argument key for the directory's node id; without arguments mNodeId stays 0.
     */
    public static final String BUNDLE_KEY_NODE_ID= "node_id";
    private static final String STATE_LAYOUT_TYPE = "layout_type";
    private static final String STATE_SCROLL_POSITION = "scroll_position";
    /**
     * Width and spacing are summed in setGridColumns to give the space one grid column takes.
     */
    private static final int COLUMN_WIDTH = 100;
    private static final int COLUMN_SPACING = 1;

    private PickerContract.Presenter mPresenter;
    private PickerActivity mActivity;

    protected BrandingHelper mBrandingHelper;
    private LiveData<NodeData> mNode;
    private LiveData<List<NodeData>> mChildNodes;
    private NodesListAdapter mListAdapter;
    private NodesGridAdapter mGridAdapter;
    /**
     * Points at whichever of mListView or mGridView is active, so scroll position is read from and
     * restored to the visible one.
     */
    private AbsListView mAbsListView;
    private ListView mListView;
    private GridView mGridView;
    private LinearLayout mInfoContainer;
    private ImageView mInfoIcon;
    private TextView mInfoTextView;

    private long mNodeId;
    private LayoutType mLayoutType = LayoutType.LIST;
    /**
     * The two flags are set by separate observers, in any order; updateInfoViews combines them.
     */
    private boolean mIsDirectoryGone = false;
    private boolean mIsDirectoryEmpty = false;
    private int mScrollPosition = 0;
    /**
     * Set on start and on layout change, and cleared by the posted runnable once the position is
     * applied, so later database updates don't jump the scroll back.
     */
    private boolean mRestoreScrollPosition = false;

    private Observer<NodeData> mNodeObserver = new Observer<NodeData>() {
        @Override
        public void onChanged(NodeData node) {
            PickerFragment.this.onNodeDataLoaded(node);
        }
    };

    private Observer<List<NodeData>> mChildNodesObserver = new Observer<List<NodeData>>() {
        @Override
        public void onChanged(List<NodeData> childNodes) {
            PickerFragment.this.onChildNodeDataLoaded(childNodes);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // After onDetach clears the activity, taps are ignored rather than dereferencing null.
            if (PickerFragment.this.mActivity == null) {
                return;
            }
            // Get node data at clicked position from active adapter
            NodeData node = (mLayoutType == LayoutType.LIST
                    ? PickerFragment.this.mListAdapter : PickerFragment.this.mGridAdapter).getItem(position);
            PickerFragment.this.onItemClicked(node);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get activity object
        try {
            // The cast fails for any other host; the rethrow keeps the exception type but names
            // the required class.
            mActivity = (PickerActivity) context;
        } catch (ClassCastException ccx) {
            throw new ClassCastException(context.toString()
                    + " must implement " + PickerActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get presenter and branding object
        mPresenter = mActivity.getPresenter();
        // Relies on onAttach having run first so mActivity is set.
        mBrandingHelper = mPresenter.getBrandingHelper();

        // Get node id
        Bundle data = getArguments();
        if (data != null) {
            mNodeId = data.getLong(BUNDLE_KEY_NODE_ID);
        }

        // Get saved values
        if (savedInstanceState != null) {
            // The saved ordinal is read back with 0 meaning LIST and any other value GRID.
            mLayoutType = savedInstanceState.getInt(STATE_LAYOUT_TYPE, 0) == 0 ? LayoutType.LIST : LayoutType.GRID;
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
        }

        // Fetch node and children from database
        loadNodeData();
        // Only the LiveData objects are obtained here; observers are attached in onStart, after
        // the views exist.
        loadChildNodeData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize list and grid adapters
        mListAdapter = new PickerListAdapter(getActivity(), mBrandingHelper);
        mListAdapter.setActionAvailable(false);
        mGridAdapter = new PickerGridAdapter(getActivity(), mBrandingHelper);
        mGridAdapter.setActionAvailable(false);

        // Inflate view layout
        View rootView = inflater.inflate(R.layout.fragment_picker, container, false);
        mInfoContainer = rootView.findViewById(R.id.container_info);
        mInfoIcon = rootView.findViewById(R.id.image_info);
        mInfoTextView = rootView.findViewById(R.id.view_info);
        mListView = rootView.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setVisibility(mLayoutType == LayoutType.LIST ? View.VISIBLE : View.GONE);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // The footer is added as not selectable, so it takes no taps and click positions stay
        // aligned with adapter items.
        mListView.addFooterView(inflater.inflate(R.layout.footer_view, null), null, false);
        mListView.setFooterDividersEnabled(false);
        mGridView = rootView.findViewById(R.id.grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setVisibility(mLayoutType == LayoutType.GRID ? View.VISIBLE : View.GONE);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        // Set column count for grid view
        setGridColumns();

        // Use active list view
        mAbsListView = mLayoutType == LayoutType.LIST ? mListView : mGridView;

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Notify activity of fragment
        mActivity.registerCallback(this);

        // Make sure required layout is active
        LayoutType layoutType = mPresenter.getLayoutType();
        // The presenter's type can differ from the one restored from saved state, so it is
        // reconciled before any data is delivered.
        if (layoutType != mLayoutType) {
            updateLayoutViews(layoutType);
        }

        // Restore original scroll position
        mRestoreScrollPosition = true;

        // Load data from database
        registerNodeDataObserver();
        // With this fragment as lifecycle owner, the LiveData delivers its current value to the
        // new observers, which fills the adapter and triggers the scroll restore.
        registerChildNodeDataObserver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save current scroll position
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mScrollPosition holds the position captured in onPause or the last layout change.
        outState.putInt(STATE_LAYOUT_TYPE, mLayoutType.ordinal());
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Notify activity of fragment
        mActivity.unregisterCallback(this);

        // Remove database data observers
        unregisterNodeDataObserver();
        unregisterChildNodeDataObserver();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Remove reference to activity
        mActivity = null;
    }

    private void onItemClicked(NodeData node) {
        long nodeId = node.getId();
        String type = node.getType();
        // Only rooms and folders navigate; any other type, such as a file, is ignored, and a null
        // type matches neither.
        if (Objects.equals(type, "room") ||
                Objects.equals(type, "folder")) {
            mActivity.onDirectoryClicked(nodeId);
        }
    }

    /**
     * Order matters: the position is read from the old view before mAbsListView is switched, then
     * the flag makes the next delivery scroll the new view to that index.
     */
    public void onLayoutChange(DreiCloudConstants.LayoutType layoutType) {
        // Save scroll position
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
        // Change layout and restore scroll position
        updateLayoutViews(layoutType);
        mRestoreScrollPosition = true;
        // Load data from database
        reloadData();
    }

    private void loadNodeData() {
        mNode = mPresenter.getNode(mNodeId);
    }

    private void registerNodeDataObserver() {
        mNode.observe(this, mNodeObserver);
    }

    private void unregisterNodeDataObserver() {
        mNode.removeObserver(mNodeObserver);
    }

    /**
     * A null node means the directory no longer exists, which shows the gone message.
     */
    private void onNodeDataLoaded(NodeData node) {
        // Update info text
        mIsDirectoryGone = node == null;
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

    /**
     * A null list or a size of 0 sets the empty flag. The adapter is filled before the scroll
     * restore is posted, so setSelection works on the new items.
     */
    private void onChildNodeDataLoaded(List<NodeData> nodes) {
        // Update info text
        mIsDirectoryEmpty = nodes == null || nodes.size() < 1;
        // Update data sets
        swapData(nodes);
        // Scroll to saved scroll position
        restoreScrollPosition();
        // Update info text
        updateInfoViews();
    }

    /**
     * Only the child list is refetched; the node LiveData stays the same. The observer is swapped
     * only while the fragment is visible; otherwise the new LiveData is left for onStart to
     * register.
     */
    private void reloadData() {
        // Remove database data observers
        if (isVisible()) {
            unregisterChildNodeDataObserver();
        }
        // Fetch child nodes again
        loadChildNodeData();
        // Enable database data observers
        if (isVisible()) {
            registerChildNodeDataObserver();
        }
    }

    private void swapData(List<NodeData> nodes) {
        // The hidden view's adapter is given null, so only the active view holds items; after a
        // layout switch the new adapter is filled on the next delivery.
        if (mLayoutType == LayoutType.LIST) {
            mListAdapter.replaceData(nodes);
            mGridAdapter.replaceData(null);
        } else {
            mListAdapter.replaceData(null);
            mGridAdapter.replaceData(nodes);
        }
    }

    /**
     * Posting defers setSelection until the view has handled the data change, so the position is
     * applied to the new items rather than the old ones.
     */
    private void restoreScrollPosition() {
        // Check if we need to restore scroll position
        if (!mRestoreScrollPosition) {
            return;
        }

        // Run after the view has processed the data change
        mAbsListView.post(new Runnable() {
            @Override
            public void run() {
                mAbsListView.setSelection(mScrollPosition);
                mRestoreScrollPosition = false;
            }
        });
    }

    private void updateInfoViews() {
        // The missing-directory message takes precedence when both flags are set.
        if (mIsDirectoryGone) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_error_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_gone));
        } else if (mIsDirectoryEmpty) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_folder_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.container_empty));
        } else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles visibility, stores the type and switches the active view; the adapters are
     * refilled by swapData on the next delivery.
     */
    private void updateLayoutViews(DreiCloudConstants.LayoutType layoutType) {
        mListView.setVisibility(layoutType == LayoutType.LIST ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(layoutType == LayoutType.GRID ? View.VISIBLE : View.GONE);
        mLayoutType = layoutType;
        mAbsListView = layoutType == LayoutType.LIST ? mListView : mGridView;
    }

    private void setGridColumns() {
        // The listener runs on every global layout pass but computes columns only while the
        // adapter's count is still 0, so the first pass with a measured width fixes it. Example: a
        // width of 1080 gives floor(1080 / 101) = 10 columns; a width of 0 before layout gives 0
        // and is skipped.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int columnCount = mGridAdapter.getColumnCount();
                if (columnCount == 0) {
                    float width = mGridView.getWidth();
                    int columns = (int) Math.floor(width / (COLUMN_WIDTH + COLUMN_SPACING));
                    if (columns > 0) {
                        mGridAdapter.setColumnCount(columns);
                    }
                }
            }
        });
    }
}
