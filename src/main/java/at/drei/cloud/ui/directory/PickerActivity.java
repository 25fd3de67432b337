/*
 * Shows a full-screen folder picker whose title and action-button icon depend on the intent
 * action: copy target, move target or plain target. The activity is a passive view: every click,
 * back press and lifecycle step is passed to a PickerPresenter, which calls back through
 * PickerContract.View to open folders, pop them, toggle the layout or show dialogs and errors.
 * Folders are shown as PickerFragment instances swapped into one container, with only subfolders
 * put on the back stack. Fragments register themselves here so layout changes can reach them. In
 * onCreate the presenter must exist before super.onCreate, and views before state is restored.
 */
package at.drei.cloud.ui.directory;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.R;
import at.drei.cloud.ui.AuthBaseActivity;
import at.drei.cloud.ui.crypto.EncryptSetupDialogFragment;
import at.drei.cloud.util.UiUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends AuthBaseActivity implements PickerContract.View,
        EncryptSetupDialogFragment.EncryptSetupDialogListener {

    // Base logging TAG
    private static final String LOG_TAG = PickerActivity.class.getSimpleName();

    public static final String ACTION_PICK_TARGET = "pick_target";
    public static final String ACTION_PICK_COPY_TARGET = "pick_copy_target";
    public static final String ACTION_PICK_MOVE_TARGET = "pick_move_target";
    public static final String EXTRA_PARENT_NODE_ID = "parent_node_id";
    public static final String EXTRA_NODE_IDS = "node_ids";
    public static final String EXTRA_TARGET_NODE_ID = "target_node_id";
    public static final String EXTRA_CHECK_ENCRYPTION_SETUP = "check_encryption_setup";

    private final static String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    private final static String FRAGMENT_TAG_ENCRYPTION_SETUP = "encryption_setup_fragment";

    // ---------------------------------------------------------------------------------------------
    // View Variables
    // ---------------------------------------------------------------------------------------------
    private CoordinatorLayout mCoordinatorLayout;
    private BrandingHelper mBrandingHelper;
    private Toolbar mToolbar;
    private FloatingActionButton mFab;
    // ---------------------------------------------------------------------------------------------

    private String mAction;

    private PickerContract.Presenter mPresenter;
    /**
     * Fragments currently registered through registerCallback; updateLayout notifies each entry,
     * so a fragment added twice is notified twice until one remove call drops one copy.
     */
    private List<PickerFragment> mPickerFragments = new ArrayList<>();

    @Override
    public PickerContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v(LOG_TAG, "STATE: onCreate");

        // mPresenter and mBrandingHelper are set before super.onCreate, so getPresenter() already
        // returns a presenter while the base class runs its own onCreate.
        mPresenter = new PickerPresenter(this);
        mPresenter.setView(this);
        mBrandingHelper = mPresenter.getBrandingHelper();

        super.onCreate(savedInstanceState);

        // Get startup parameters from intent
        Intent intent = getIntent();
        mAction = intent.getAction();

        // The action is required; checking it here also keeps the string switch in initViews from
        // failing on null.
        if (mAction == null) {
            throw new IllegalStateException("Action missing!");
        }

        // A missing parent id falls back to 0, the same id showRootDirectoryFragment uses for the
        // root.
        long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0L);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);
        // A missing id array becomes an empty one, so the presenter never receives null node ids.
        if (nodeIds == null) {
            nodeIds = new long[0];
        }
        boolean checkEncryptionSetup = intent.getBooleanExtra(EXTRA_CHECK_ENCRYPTION_SETUP, false);
        mPresenter.setParameters(parentNodeId, nodeIds, checkEncryptionSetup);

        // Views are built before the presenter restores its state, so the views exist if the
        // restore path calls back into the view.
        initViews();

        mPresenter.onRestoreState(savedInstanceState);
    }

    private void initViews() {

        int titleResId;
        // The check-mark icon stays for ACTION_PICK_TARGET and for any unrecognised action, which
        // also gets the app name as title.
        int actionIconResId = R.drawable.ic_done_white_24dp;

        switch (mAction) {
            case ACTION_PICK_COPY_TARGET:
                titleResId = R.string.activity_title_node_copy;
                actionIconResId = R.drawable.ic_copy_white_24dp;
                break;
            case ACTION_PICK_MOVE_TARGET:
                titleResId = R.string.activity_title_node_move;
                actionIconResId = R.drawable.ic_move_white_24dp;
                break;
            case ACTION_PICK_TARGET:
                titleResId = R.string.activity_title_camera_upload_folder;
                break;
            default:
                titleResId = R.string.app_name;
        }

        // The layout is inflated only after the title and icon are chosen; every findViewById
        // below depends on it.
        setContentView(R.layout.activity_picker);

        // find views
        mCoordinatorLayout = findViewById(R.id.container_coordinator);

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle(titleResId);
            setSupportActionBar(mToolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mFab = findViewById(R.id.fab);
        if (mFab != null) {
            mFab.setImageResource(actionIconResId);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.handlePickNode();
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");

        // Rebuilds the options menu so onCreateOptionsMenu shows the presenter's current layout
        // type again after returning to this screen.
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v(LOG_TAG, "STATE: onStart");
        mPresenter.onStart();

        // Colors are applied again on every start, after the presenter has had its onStart.
        setStatusBarColor();
        setToolBarColor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(LOG_TAG, "STATE: onResume");
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(LOG_TAG, "STATE: onPause");
        mPresenter.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        // Presenter state is written into the bundle before the base class saves its own.
        mPresenter.onSaveState(outState);

        super.onSaveInstanceState(outState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                       PRESENTER -> VIEW                                    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void showToolbarBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Back and close buttons differ only in the up indicator drawable; both reapply
            // toolbar colors after the change.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_arrow_white_24dp);
        }

        setToolBarColor();
    }

    @Override
    public void showToolbarCloseButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel_white_24dp);
        }

        setToolBarColor();
    }

    @Override
    public void setFabEnabled(boolean enabled) {
        // The enabled flag and the background color are always set together, accent when enabled
        // and the disabled color otherwise.
        mFab.setEnabled(enabled);
        setFabBgColor(mFab, enabled);
    }

    @Override
    public void showRootDirectoryFragment() {
        long parentNodeId = 0;

        Bundle arguments = new Bundle();
        arguments.putLong("node_id", parentNodeId);

        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(arguments);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The root is added with replace but no back-stack entry, so it stays at the bottom and
        // popping can never remove it.
        fragmentManager.beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .commit();
    }

    @Override
    public void showDirectoryFragment(long nodeId) {

        Bundle arguments = new Bundle();
        arguments.putLong("node_id", nodeId);

        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(arguments);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each subfolder is pushed onto the back stack under the same tag, so popFragmentStack
        // returns exactly one level up.
        fragmentManager.beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");
        // super is not called, so the system's default back handling is skipped and the presenter
        // decides what back does, for example calling popFragmentStack.
        mPresenter.handleBackNavigation();
    }

    @Override
    public void popFragmentStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_picker_action, menu);
        // The menu item is set from the presenter's layout type each time the menu is built.
        updateLayoutTypeMenuItem(menu, mPresenter.getLayoutType());
        setMenuIconColor(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_change_layout:
                mPresenter.handleChangeLayout();
                return true;
            case android.R.id.home:
                // The toolbar up or close button goes through the same presenter path as the
                // hardware back key.
                mPresenter.handleBackNavigation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateLayoutTypeMenuItem(Menu menu, DreiCloudConstants.LayoutType layoutType) {
        MenuItem item = menu.findItem(R.id.action_change_layout);
        if (item == null) {
            return;
        }

        // The icon and title show the layout the user can switch to: with LIST active the item
        // offers grid, and with any other type it offers list.
        int iconResId = layoutType == DreiCloudConstants.LayoutType.LIST
                ? R.drawable.ic_view_grid_white_24dp
                : R.drawable.ic_view_list_white_24dp;

        int titleResId = layoutType == DreiCloudConstants.LayoutType.LIST
                ? R.string.action_change_layout_grid
                : R.string.action_change_layout_list;

        item.setIcon(iconResId);
        item.setTitle(titleResId);

        setMenuItemIconColor(item);
    }

    @Override
    public void setLayout(DreiCloudConstants.LayoutType layoutType) {
        // The menu is taken from the toolbar; if there is none, neither the item nor the fragments
        // are updated.
        Menu menu = mToolbar.getMenu();
        if (menu == null) {
            return;
        }

        // change menu item
        updateLayoutTypeMenuItem(menu, layoutType);

        // change layout
        updateLayout(layoutType);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                            VIEW -> PRESENTER                               //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onDirectoryClicked(long nodeId) {
        // Directory clicks from fragments go to the presenter, which chooses whether to open that
        // folder.
        mPresenter.handleShowDirectory(nodeId);
    }

    @Override
    public void showSetEncryptionPasswordDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The set and enter password dialogs share one fragment tag and differ only in the number
        // passed to newInstance.
        EncryptSetupDialogFragment.newInstance(1).show(fragmentManager, FRAGMENT_TAG_ENCRYPTION_SETUP);
    }

    @Override
    public void showEnterEncryptionPasswordDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        EncryptSetupDialogFragment.newInstance(2).show(fragmentManager, FRAGMENT_TAG_ENCRYPTION_SETUP);
    }

    @Override
    public void onEncryptSetupDialogOk() {
        // Only confirmation reaches the presenter; cancel leaves the picker as it is.
        mPresenter.handleSetEncryptionPassword();
    }

    @Override
    public void onEncryptSetupDialogCancel() {
        // no op
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                            Messages                                        //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void showInfo(int messageResId) {
        Snackbar.make(mCoordinatorLayout, messageResId, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showError(int messageResId, Object... args) {
        // The resource string is used as a format pattern, so "Failed: %s" with args {"x"} yields
        // "Failed: x"; with no args, a literal % in the string is still read as a format
        // specifier.
        String message = String.format(getString(messageResId), args);

        showError(message);
    }

    private void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showFetchNodeError(final long nodeId) {
        // The snackbar stays until dismissed or its retry is pressed; retry asks the presenter
        // again for the same nodeId captured by the listener.
        int color = mBrandingHelper.getAccentColor();

        Snackbar sb = Snackbar.make(mCoordinatorLayout,
                R.string.message_e_node_sync_failed,
                Snackbar.LENGTH_INDEFINITE);
        sb.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.handleRetryFetchNode(nodeId);
            }
        });
        sb.setActionTextColor(color);
        sb.show();
    }

    @Override
    public void showSyncNodesError() {
        // Same indefinite snackbar as for a single node, but retry re-runs the whole sync instead
        // of one fetch.
        int color = mBrandingHelper.getAccentColor();

        Snackbar sb = Snackbar.make(mCoordinatorLayout,
                R.string.message_e_node_sync_failed,
                Snackbar.LENGTH_INDEFINITE);
        sb.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.handleRetrySyncNodes();
            }
        });
        sb.setActionTextColor(color);
        sb.show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        UI Colors                                           //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setStatusBarColor() {
        int statusBarColor = getResources().getColor(R.color.app_color_grey_primary_dark);
        UiUtils.setStatusBarBgColor(this, statusBarColor);
    }

    private void setToolBarColor() {
        int color = getResources().getColor(R.color.app_color_grey_primary);
        UiUtils.setToolbarBgColor(mToolbar, color);

        int iconTextColor = getResources().getColor(R.color.action_bar_dark_text_color);
        UiUtils.setToolBarIconTextColor(mToolbar, iconTextColor);
    }

    private void setFabBgColor(FloatingActionButton fab, boolean enabled) {
        // The accent color comes from the branding helper, and the disabled color from resources.
        int colorAccent = mBrandingHelper.getAccentColor();
        int colorDisabled = ContextCompat.getColor(this, R.color.fab_bg_color_disabled);
        int color = enabled ? colorAccent : colorDisabled;

        UiUtils.setFabBgColor(fab, color);
    }

    private void setMenuIconColor(Menu menu) {
        int iconColor = ContextCompat.getColor(this, R.color.action_bar_dark_text_color);
        UiUtils.setToolbarMenuIconColor(menu, iconColor);
    }

    private void setMenuItemIconColor(MenuItem menuItem) {
        int iconColor = ContextCompat.getColor(this, R.color.action_bar_dark_text_color);
        UiUtils.setToolbarMenuItemIconColor(menuItem, iconColor);
    }

    // ---------------------------------------------------------------------------------------------
    // Callbacks from fragments
    // ---------------------------------------------------------------------------------------------
    public void registerCallback(PickerFragment fragment) {
        // Fragments call this and unregisterCallback themselves; unregister removes one
        // occurrence, and only registered fragments receive updateLayout.
        mPickerFragments.add(fragment);
    }

    public void unregisterCallback(PickerFragment fragment) {
        mPickerFragments.remove(fragment);
    }

    private void updateLayout(DreiCloudConstants.LayoutType layoutType) {
        // Runs after the menu item is updated in setLayout, so the toggle and the folder lists
        // change together.
        for (PickerFragment fragment : mPickerFragments) {
            fragment.onLayoutChange(layoutType);
        }
    }
}
