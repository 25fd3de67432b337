package at.drei.cloud.ui.gallery;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.ui.AuthBaseActivity;

import java.util.List;

/**
 * Full-screen pager over the image children of one parent node, opened with the parent id and the
 * id of the image to show first. It observes the presenter's child list, hands each version to the
 * pager adapter, and jumps to the remembered image only on the first non-null list. The presenter
 * reports download results by node id, and the activity routes each result to the live page
 * fragment for that node. The selected node id is captured in onPause, saved with the instance
 * state and restored in onCreate, so recreation returns to the same image.
 */
public class ImageViewerActivity extends AuthBaseActivity
        implements ImageViewerContract.View, View.OnClickListener {

    public static final String EXTRA_NODE_ID = "node_id";
    public static final String EXTRA_PARENT_ID = "parent_id";

    private static final String STATE_CURRENT_NODE_ID = "current_node_id";

    private ImageViewerContract.Presenter mPresenter;

    private ViewPager mGalleryPager;
    private GalleryPagerAdapter mGalleryPagerAdapter;
    private View mRootContainer;
    private Toolbar mToolbar;

    private long mCurrentNodeId;
    private boolean mFirstLoad = true;

    @Override
    public ImageViewerContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter must exist before super.onCreate, because fragments restored there call
        // getPresenter in their own onCreate.
        mPresenter = new ImageViewerPresenter(this);
        mPresenter.setView(this);
        super.onCreate(savedInstanceState);

        long parentNodeId = getIntent().getLongExtra(EXTRA_PARENT_ID, -1L);
        long nodeId = getIntent().getLongExtra(EXTRA_NODE_ID, -1L);

        initViews();

        mPresenter.setParameters(parentNodeId, nodeId);
        // Without saved state, the presenter marks a first start, which later makes it call
        // showImage with the id from the intent.
        mPresenter.onRestoreState(savedInstanceState);

        restoreState(savedInstanceState);
        loadChildNodeData();
    }

    private void initViews() {
        setContentView(R.layout.activity_image_viewer);
        mRootContainer = findViewById(android.R.id.content);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mGalleryPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        mGalleryPager = findViewById(R.id.view_gallery_pager);
        mGalleryPager.setAdapter(mGalleryPagerAdapter);
        // Keeps two pages on each side of the current one alive, so neighbouring images can load
        // before they are shown.
        mGalleryPager.setOffscreenPageLimit(2);

        // The viewer starts with dimmed system bars and no toolbar; tapping the image toggles
        // both.
        mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mToolbar.setVisibility(View.GONE);
    }

    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            return;
        }

        // A missing key gives 0. determineImagePosition then picks the first page unless some node
        // has id 0.
        mCurrentNodeId = savedInstanceState.getLong(STATE_CURRENT_NODE_ID, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        mPresenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();

        int position = mGalleryPager.getCurrentItem();
        // The adapter returns -1 here when no list is loaded or the position is out of range.
        mCurrentNodeId = mGalleryPagerAdapter.getItemId(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPresenter.onSaveState(outState);
        outState.putLong(STATE_CURRENT_NODE_ID, mCurrentNodeId);
    }

    @Override
    public void onClick(View v) {
        // Tests the low-profile bit: when it is set, the bars and toolbar are shown; otherwise
        // both are hidden again.
        if((mRootContainer.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showImage(long nodeId) {
        // Only records the id. The pager is moved just once, when the first non-null list arrives,
        // using whatever id is stored at that moment.
        mCurrentNodeId = nodeId;
    }

    private void loadChildNodeData() {
        mPresenter.getChildImages().observe(this, new Observer<List<NodeData>>() {
            @Override
            public void onChanged(List<NodeData> nodes) {
                onChildNodeDataLoaded(nodes);
            }
        });
    }

    private void onChildNodeDataLoaded(List<NodeData> nodes) {
        // Passed on before the null check, so a null list also empties the pager.
        mGalleryPagerAdapter.replaceData(nodes);

        if(nodes == null) {
            return;
        }

        // Only the first non-null list repositions the pager; later updates of the observed data
        // keep the user's current page.
        if(mFirstLoad) {
            int imagePosition = determineImagePosition(nodes, mCurrentNodeId);
            mGalleryPager.setCurrentItem(imagePosition, false);

            mFirstLoad = false;
        }
    }

    /**
     * Linear search by node id: for ids [11, 42, 57] and 42 it returns 1, and for an absent id it
     * returns 0.
     */
    private static int determineImagePosition(List<NodeData> nodes, long imageNodeId) {
        for(int i = 0; i < nodes.size(); i++) {
            NodeData node = nodes.get(i);

            if(node.getId() == imageNodeId) {
                return i;
            }
        }

        // Image node not found, fallback to first node
        return 0;
    }

    @Override
    public void onImageDownloadSuccess(long nodeId) {
        ImageViewerFragment fragment = findImageViewerFragment(nodeId);
        if(fragment == null) {
            return;
        }

        fragment.onImageDownloadSuccess();
    }

    @Override
    public void onImageDownloadError(long nodeId, DreiCloudResponseCode error) {
        ImageViewerFragment fragment = findImageViewerFragment(nodeId);
        if(fragment == null) {
            return;
        }

        fragment.onImageDownloadError(error);
    }

    /**
     * Searches only the fragments the manager currently holds, so a result for a page outside the
     * kept range finds no target. The exact class match skips other fragment types and subclasses.
     */
    private ImageViewerFragment findImageViewerFragment(long nodeId) {
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment == null) {
                continue;
            }

            if(!fragment.getClass().equals(ImageViewerFragment.class)) {
                continue;
            }

            ImageViewerFragment imageViewerFragment = (ImageViewerFragment) fragment;
            if(imageViewerFragment.getNodeId() == nodeId) {
                return imageViewerFragment;
            }
        }

        // Image viewer fragment not found
        return null;
    }
}
