/*
 * Shows the children of one directory node, picked by the node id in the arguments, as either a
 * list or a grid, with an overlay when the directory is gone or empty. In onCreate it gets the
 * presenter from the host ShareActivity and takes two LiveData sources from it, one for the node
 * and one for its children. Between onStart and onStop it observes both and is registered as the
 * activity's callback. Node updates set the "gone" flag; child updates fill the adapter for the
 * current layout, restore the scroll position once, and refresh the overlay. Clicks on rooms or
 * folders go to the activity, and the layout type and first visible position survive recreation
 * through saved state.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudConstants.LayoutType;
import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;

import java.util.List;
import java.util.Objects;

public class ShareFragment extends Fragment {

    /**
     * Argument key for the directory node id; if the key is absent, getLong returns 0 and that id
     * is used.
     */
    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    private static final String STATE_LAYOUT_TYPE = "layout_type";
    private static final String STATE_SCROLL_POSITION = "scroll_position";

    /**
     * Together with COLUMN_SPACING this sets a cell pitch of 101 px, which setGridColumns divides
     * into the grid width.
     */
    private static final int COLUMN_WIDTH = 100;
    private static final int COLUMN_SPACING = 1;

    protected BrandingHelper mBrandingHelper;
    private ShareActivity mActivity;
    private ShareContract.Presenter mPresenter;
    private LayoutType mLayoutType = LayoutType.LIST;

    // Info container overlay
    private LinearLayout mInfoContainer;
    private ImageView mInfoIcon;
    private TextView mInfoTextView;
    /**
     * The overlay reads these two flags, and "gone" wins over "empty" when both are set.
     */
    private boolean mIsDirectoryGone = false;
    private boolean mIsDirectoryEmpty = false;

    private GridView mGridView;
    private ListView mListView;
    /**
     * Points at whichever of mListView or mGridView is visible, so scroll reads and restores
     * always use the shown view.
     */
    private AbsListView mAbsListView;
    private NodesListAdapter mListAdapter;
    private NodesGridAdapter mGridAdapter;

    private long mNodeId;
    @Nullable
    private LiveData<NodeData> mNode;
    @Nullable
    private LiveData<List<NodeData>> mChildNodes;

    /**
     * Set in onPause and onLayoutChange; the next child-data delivery applies it once, while
     * mRestoreScrollPosition is true.
     */
    private int mScrollPosition = 0;
    private boolean mRestoreScrollPosition = false;

    private Observer<NodeData> mNodeObserver = new Observer<NodeData>() {
        @Override
        public void onChanged(@Nullable NodeData nodeData) {
            onNodeDataLoaded(nodeData);
        }
    };

    private Observer<List<NodeData>> mChildNodesObserver = new Observer<List<NodeData>>() {
        @Override
        public void onChanged(@Nullable List<NodeData> children) {
            onChildNodeDataLoaded(children);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (ShareActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareActivity.class.getName());
        }

    }

    /* Lifecycle events */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = mActivity.getPresenter();
        mBrandingHelper = mPresenter.getBrandingHelper();

        Bundle args = getArguments();
        if (args != null) {
            mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        }

        if (savedInstanceState != null) {
            // The layout is saved as an ordinal: 0 restores LIST and any other value restores
            // GRID.
            mLayoutType = savedInstanceState.getInt(STATE_LAYOUT_TYPE, 0) == 0 ? LayoutType.LIST : LayoutType.GRID;
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
        }

        // Both LiveData sources are fetched once here but observed only from onStart, so no
        // updates arrive before the views exist.
        loadNodeData();
        loadChildNodeData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both adapters are attached with actions turned off; swapData gives data only to the one
        // for the current layout and clears the other.
        mListAdapter = new PickerListAdapter(getActivity(), mBrandingHelper);
        mListAdapter.setActionAvailable(false);

        mGridAdapter = new PickerGridAdapter(getActivity(), mBrandingHelper);
        mGridAdapter.setActionAvailable(false);

        View rootView = inflater.inflate(R.layout.fragment_picker, container, false);

        mInfoContainer = rootView.findViewById(R.id.container_info);
        mInfoIcon = rootView.findViewById(R.id.image_info);
        mInfoTextView = rootView.findViewById(R.id.view_info);

        mListView = rootView.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setVisibility(mLayoutType == LayoutType.LIST ? View.VISIBLE : View.GONE);
        mListView.setOnItemClickListener(mOnItemClickListener);

        View footerView = inflater.inflate(R.layout.footer_view, null);
        // The footer is added as not selectable.
        mListView.addFooterView(footerView, null, false);
        mListView.setFooterDividersEnabled(false);

        mGridView = rootView.findViewById(R.id.grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setVisibility(mLayoutType == LayoutType.GRID ? View.VISIBLE : View.GONE);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        // Runs after layout, because the grid width is 0 until it is measured.
        setGridColumns();

        mAbsListView = (mLayoutType == LayoutType.LIST ? mListView : mGridView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        mActivity.registerCallback(this);

        // The presenter may have reread the layout setting while this fragment was stopped, so the
        // views switch before observers send data.
        LayoutType layoutType = mPresenter.getLayoutType();
        if (layoutType != mLayoutType) {
            updateLayoutViews(layoutType);
        }

        // Makes the first child-data delivery after a start scroll back to the remembered
        // position.
        mRestoreScrollPosition = true;

        registerNodeDataObserver();
        registerChildNodeDataObserver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so that onSaveInstanceState can write it.
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_LAYOUT_TYPE, mLayoutType.ordinal());
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        mActivity.unregisterCallback(this);

        unregisterNodeDataObserver();
        unregisterChildNodeDataObserver();
    }

    @Override
    public void onDetach(){
        super.onDetach();

        // Cleared so that the item click listener ignores clicks after the fragment is detached.
        mActivity = null;
    }

    /* Public Interface */

    public void onLayoutChange(LayoutType type) {
        // The position is read from the old view before the switch, so the new view scrolls to the
        // same index; reloadData then sends the data again to fill the newly chosen adapter.
        mScrollPosition = mAbsListView.getFirstVisiblePosition();
        updateLayoutViews(type);
        mRestoreScrollPosition = true;

        reloadData();
    }

    /* Event Handling */

    private void onItemClicked(NodeData data) {

        long id = data.getId();
        String type = data.getType();
        // Only rooms and folders open a directory; a click on any other node type does nothing.
        if (Objects.equals(type, "room") || Objects.equals(type, "folder")) {
            mActivity.onDirectoryClicked(id);
        }
    }

    /* Node Data */

    private void loadNodeData() {
        mNode = mPresenter.getNode(mNodeId);
    }

    private void registerNodeDataObserver() {
        mNode.observe(this, mNodeObserver);
    }

    private void unregisterNodeDataObserver() {
        mNode.removeObserver(mNodeObserver);
    }

    private void onNodeDataLoaded(NodeData data) {

        // A null node means the directory no longer exists locally.
        mIsDirectoryGone = data == null;

        updateInfoViews();
    }

    /* Child Node Data */

    private void loadChildNodeData() {
        mChildNodes = mPresenter.getChildNodes(mNodeId);
    }

    private void registerChildNodeDataObserver() {
        mChildNodes.observe(this, mChildNodesObserver);
    }

    private void unregisterChildNodeDataObserver() {
        mChildNodes.removeObserver(mChildNodesObserver);
    }

    private void onChildNodeDataLoaded(List<NodeData> data) {

        // A null list and a size-0 list both count as empty.
        mIsDirectoryEmpty = data == null || data.size() < 1;

        // The data is swapped first, because restoreScrollPosition posts setSelection to run after
        // the adapter change is laid out.
        swapData(data);
        restoreScrollPosition();

        updateInfoViews();
    }

    /**
     * Fetches a fresh LiveData; when visible, the observer is moved to it so it delivers its
     * current value and swapData runs again. When not visible, only the reference is replaced and
     * onStart registers on the new one.
     */
    private void reloadData() {

        // force view to reload data by toggling LiveData observer
        if (isVisible()) {
            unregisterChildNodeDataObserver();
        }

        loadChildNodeData();

        if (isVisible()) {
            registerChildNodeDataObserver();
        }
    }

    private void swapData(List<NodeData> data) {

        if (mLayoutType == LayoutType.LIST) {
            mListAdapter.replaceData(data);
            mGridAdapter.replaceData(null);
        } else {
            mListAdapter.replaceData(null);
            mGridAdapter.replaceData(data);
        }
    }

    private void restoreScrollPosition() {
        if (!mRestoreScrollPosition) {
            return;
        }

        // setSelection is deferred with post; the flag is cleared only when the runnable runs.
        mAbsListView.post(new Runnable() {
            @Override
            public void run() {
                mAbsListView.setSelection(mScrollPosition);
                mRestoreScrollPosition = false;
            }
        });
    }

    // Info containers

    private void updateInfoViews() {
        // directory gone
        if (mIsDirectoryGone) {
            // The "gone" state is checked first, so a missing directory shows the error icon even
            // if its child list is also empty.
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
     * Only switches visibility and mAbsListView; it does not move data between adapters, so
     * callers must reload.
     */
    private void updateLayoutViews(LayoutType layoutType) {

        mListView.setVisibility(layoutType == LayoutType.LIST ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(layoutType == LayoutType.GRID ? View.VISIBLE : View.GONE);

        mLayoutType = layoutType;
        mAbsListView = (mLayoutType == LayoutType.LIST ? mListView : mGridView);
    }


    private void setGridColumns() {
        // Compute number of columns in grid
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered and fires on every layout, but sets the count only
                // while it is still 0. If the width is under 101 px the result is 0 and later
                // layouts try again.
                if (mGridAdapter.getColumnCount() == 0) {
                    // Integer division truncates, e.g. 1080 / 101 gives 10 columns.
                    int columns = (int) Math.floor(mGridView.getWidth() / (COLUMN_WIDTH + COLUMN_SPACING));
                    if (columns > 0) {
                        mGridAdapter.setColumnCount(columns);
                    }
                }
            }
        });
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A local copy is used because mActivity becomes null after onDetach.
            ShareActivity activity = mActivity;

            if (activity == null) {
                return;
            }

            // The position is looked up in the adapter of the current layout, which matches the
            // visible view.
            NodeData data = ((mLayoutType == LayoutType.LIST) ? mListAdapter : mGridAdapter).getItem(position);

            onItemClicked(data);
        }
    };
}
