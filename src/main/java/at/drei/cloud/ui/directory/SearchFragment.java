package at.drei.cloud.ui.directory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.drei.cloud.R;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.util.UiUtils;

import java.util.List;

/**
 * Specialized Directory Fragment to search the nodes below one node. The search field is put into
 * the toolbar; the results come from the local database (synced by the presenter).
 */
public class SearchFragment extends DirectoryFragment {
    /* State keys */
    private static final String STATE_QUERY = "query";

    /* Views */
    // Search field in the toolbar (exists between onStart and onStop)
    private EditText mSearchView;

    /* Data */
    // The node below which is searched
    private long mParentId;
    // Current search text
    private String mQuery = "";
    // LiveData List of the found nodes; null while the search text is empty
    private LiveData<List<NodeData>> mSearchNodes;

    // NodeData Observer to observe the search results
    private Observer<List<NodeData>> mSearchNodesObserver = new Observer<List<NodeData>>() {
        @Override
        public void onChanged(List<NodeData> newData) {
            onSearchNodeDataLoaded(newData);
        }
    };

    // Is the search result empty
    private boolean mIsSearchEmpty = false;

    @Override
    protected void onCreateInternally() {
        // Results lie in different parents: disable copy and move, as for favorites
        mEnableCopyMove = false;

        Bundle args = getArguments();
        if (args != null) {
            mParentId = args.getLong(BUNDLE_KEY_NODE_ID);
        }
    }

    @Override
    protected void onCreateInternally(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(STATE_QUERY, "");
        }

        // Load data
        loadSearchNodeData();
    }

    @Override
    protected void onSaveInstanceStateInternally(Bundle outState) {
        outState.putString(STATE_QUERY, mQuery);
    }

    @Override
    protected void onStartInternally() {
        // The search field takes the place of the title
        showSearchView();

        // Register observers
        registerSearchNodeDataObserver();
    }

    @Override
    protected void onStopInternally() {
        // Remove observers
        unregisterSearchNodeDataObserver();

        hideSearchView();
    }

    @Override
    protected void onCreateOptionsMenuInternally(Menu menu, MenuInflater menuInflater) {
        // No own actions: the search field is the action
    }

    @Override
    protected boolean onOptionsItemSelectedInternally(MenuItem item) {
        return false;
    }

    @Override
    public void setViewColors() {
        super.setViewColors();

        setSearchViewColors();
    }

    // Loads the nodes whose name contains the search text
    private void loadSearchNodeData() {
        if (mQuery.isEmpty()) {
            mSearchNodes = null;
            return;
        }

        // The DAO takes the name as a LIKE pattern
        mSearchNodes = mPresenter.searchNodes(mParentId, "%" + mQuery + "%", null);
    }

    private void registerSearchNodeDataObserver() {
        if (mSearchNodes == null) {
            // Nothing to search for: show no nodes
            onSearchNodeDataLoaded(null);
            return;
        }

        mSearchNodes.observe(SearchFragment.this, mSearchNodesObserver);
    }

    private void unregisterSearchNodeDataObserver() {
        if (mSearchNodes != null) {
            mSearchNodes.removeObserver(mSearchNodesObserver);
        }
    }

    // Callback method executed when the search results have been loaded
    private void onSearchNodeDataLoaded(List<NodeData> newData) {
        // An empty search text is no empty result
        mIsSearchEmpty = !mQuery.isEmpty() && (newData == null || newData.size() < 1);

        // Display nodes and restore scroll position and selection
        swapData(newData);
        restoreScrollPosition();
        restoreSelection();

        updateInfoViews();
    }

    // Reload all data
    @Override
    protected void reloadData() {
        if (isVisible()) {
            unregisterSearchNodeDataObserver();
        }

        loadSearchNodeData();

        if (isVisible()) {
            registerSearchNodeDataObserver();
        }
    }

    private void updateInfoViews() {
        // Show empty message
        if (mIsSearchEmpty) {
            mInfoContainer.setVisibility(View.VISIBLE);
            mInfoIcon.setImageResource(R.drawable.ic_file_black_24dp);
            mInfoTextView.setText(getResources().getString(R.string.directory_search_empty));
        } else {
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    private void showSearchView() {
        mToolbar.setTitle("");

        FrameLayout toolbarContent = mToolbar.findViewById(R.id.toolbar_content);
        toolbarContent.removeAllViews();

        mSearchView = (EditText) LayoutInflater.from(mToolbar.getContext())
                .inflate(R.layout.toolbar_search_field, toolbarContent, false);
        // The text is set before the watcher is added, so restoring it starts no second query
        mSearchView.setText(mQuery);
        mSearchView.setSelection(mQuery.length());
        mSearchView.addTextChangedListener(mSearchTextWatcher);
        mSearchView.setOnEditorActionListener(mSearchActionListener);

        toolbarContent.addView(mSearchView);
        toolbarContent.setVisibility(View.VISIBLE);

        setSearchViewColors();

        // A new search starts with the keyboard open
        if (mQuery.isEmpty()) {
            mSearchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mToolbar.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private void hideSearchView() {
        if (mSearchView == null) {
            return;
        }

        hideKeyboard();

        mSearchView.removeTextChangedListener(mSearchTextWatcher);

        FrameLayout toolbarContent = mToolbar.findViewById(R.id.toolbar_content);
        toolbarContent.removeView(mSearchView);
        toolbarContent.setVisibility(View.GONE);

        mSearchView = null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mSearchView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    private void setSearchViewColors() {
        int color = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolbarEditTextTextColor(mSearchView, color);
    }

    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do here!
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do here!
        }

        @Override
        public void afterTextChanged(Editable s) {
            mQuery = s.toString().trim();
            reloadData();
        }
    };

    private TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The results follow the typing, so the search action only closes the keyboard
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                return true;
            }
            return false;
        }
    };
}
