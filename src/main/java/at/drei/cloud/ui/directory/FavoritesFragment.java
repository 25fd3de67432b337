package at.drei.cloud.ui.directory;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;

import java.util.List;

/**
 * Specialized Directory Fragment to show the favorite nodes.
 */
public class FavoritesFragment extends DirectoryFragment {
    /* Data */
    // LiveData List of all favorite NodeData objects
    private LiveData<List<NodeData>> mFavoriteNodes;

    // NodeData Observer to observe favorite changes
    private Observer<List<NodeData>> mFavoriteNodesObserver = new Observer<List<NodeData>>() {
        @Override
        public void onChanged(List<NodeData> newData) {
            onFavoriteNodeDataLoaded(newData);
        }
    };

    // Is directory empty
    private boolean mIsFavoritesEmpty = false;

    @Override
    protected void onCreateInternally() {
        // Disable copy and move
        mEnableCopyMove = false;

        // Load data
        loadFavoriteNodeData();
    }

    @Override
    protected void onStartInternally() {
        // Update title
        mToolbar.setTitle(R.string.activity_title_favorites);

        // Register observers
        registerFavoriteNodeDataObserver();
    }

    @Override
    protected void onStopInternally() {
        // Remove observers
        unregisterFavoriteNodeDataObserver();
    }

    @Override
    protected void onCreateOptionsMenuInternally(Menu menu, MenuInflater menuInflater) {
        // Action menu
        menuInflater.inflate(R.menu.fragment_favorites_action, menu);
    }

    // Loads the favorite node data
    private void loadFavoriteNodeData() {
        // This runs in onCreateInternally so that mFavoriteNodes is non-null before
        // onStartInternally registers the observer.
        mFavoriteNodes = mPresenter.getFavoriteNodes();
    }

    // Register node data observers
    private void registerFavoriteNodeDataObserver() {
        // The fragment is the lifecycle owner. Registration in onStart and removal in onStop
        // limits deliveries to the started state.
        mFavoriteNodes.observe(FavoritesFragment.this, mFavoriteNodesObserver);
    }

    // Unregister node data observers
    private void unregisterFavoriteNodeDataObserver() {
        mFavoriteNodes.removeObserver(mFavoriteNodesObserver);
    }

    // Callback method executed when the favorite nodes have been loaded
    private void onFavoriteNodeDataLoaded(List<NodeData> newData) {
        // Update view values
        mIsFavoritesEmpty = newData == null || newData.size() < 1;

        // Display nodes and restore scroll position
        swapData(newData);
        // Data is swapped first so that the scroll position and the selection are restored against
        // the new items.
        restoreScrollPosition();

        // Restore selection state
        restoreSelection();

        // This relies on mIsFavoritesEmpty having just been set. A null list counts as empty, the
        // same as a list of size 0.
        updateInfoViews();
    }

    // Reload all data
    @Override
    protected void reloadData() {
        // Unregister observers
        if (isVisible()) {
            // The observer must be detached from the old LiveData before the field is replaced.
            // Otherwise the old source keeps calling onChanged and can no longer be removed.
            unregisterFavoriteNodeDataObserver();
        }

        // Reload data
        loadFavoriteNodeData();

        // Register observers
        if (isVisible()) {
            // This attaches the same observer to the newly loaded LiveData.
            registerFavoriteNodeDataObserver();
        }
    }

    private void updateInfoViews() {
        // Show empty message
        if (mIsFavoritesEmpty) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.favorites_empty));
        } else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean onOptionsItemSelectedInternally(MenuItem item) {
        // No favorite-specific menu items are handled here, so every item falls through.
        return false;
    }
}
