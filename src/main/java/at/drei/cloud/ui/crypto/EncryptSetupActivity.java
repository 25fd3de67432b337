/*
 * Hosts the encryption setup flow. It creates the EncryptSetupPresenter, hands it to its fragments
 * through getPresenter, and acts as the View side of the contract: it swaps the set-password or
 * enter-password fragment into the content container and shows progress and info dialogs.
 * Lifecycle callbacks are forwarded to the presenter, whose onStart picks which fragment to show,
 * and the presenter's mode is saved and restored through the instance state bundle. mFragment
 * tracks the current fragment so that presenter errors reach it through showError. Confirming the
 * key pair info dialog finishes the activity.
 */
package at.drei.cloud.ui.crypto;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.AuthBaseActivity;
import at.drei.cloud.ui.InfoDialogFragment;
import at.drei.cloud.ui.ProgressDialogFragment;
import at.drei.cloud.util.UiUtils;

public class EncryptSetupActivity extends AuthBaseActivity implements
        EncryptSetupContract.View, ProgressDialogFragment.ProgressDialogListener,
        InfoDialogFragment.InfoDialogListener {
    private static final String FRAGMENT_TAG_PROGRESS = "progress_fragment";
    private static final String FRAGMENT_TAG_KEY_PAIR_INFO = "key_pair_info_fragment";
    private static final String FRAGMENT_TAG_SET_PASSWORD = "set_password_fragment";
    private static final String FRAGMENT_TAG_ENTER_PASSWORD = "enter_password_fragment";

    private BrandingHelper mBrandingHelper;

    private Toolbar mToolbar;

    private EncryptSetupFragment mFragment;

    private EncryptSetupContract.Presenter mPresenter;

    @Override
    public EncryptSetupContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter and branding helper are created before super.onCreate because restored
        // fragments run their onCreate during that call and fetch the presenter through
        // getPresenter.
        mPresenter = new EncryptSetupPresenter(this);
        mPresenter.setView(this);
        mBrandingHelper = mPresenter.getBrandingHelper();

        super.onCreate(savedInstanceState);

        initViews();
        // After recreation the fragment restored by the fragment manager receives showError.
        mFragment = (EncryptSetupFragment) getSupportFragmentManager().findFragmentById(R.id.container_content);
        // Restoring the mode before onStart keeps the presenter from replacing the restored
        // fragment with a new one.
        mPresenter.onRestoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPresenter.onStart();

        setStatusBarColor();
        setToolBarColor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPresenter.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes its mode into the same bundle that onCreate later passes to
        // onRestoreState.
        mPresenter.onSaveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void showSetPasswordFragment() {
        // Using replace keeps a single fragment in R.id.container_content, which onCreate looks up
        // by id after recreation.
        mFragment = new EncryptSetPasswordFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, mFragment, FRAGMENT_TAG_SET_PASSWORD)
                .commit();
    }

    @Override
    public void showEnterPasswordFragment() {
        mFragment = new EncryptEnterPasswordFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, mFragment, FRAGMENT_TAG_ENTER_PASSWORD)
                .commit();
    }

    @Override
    public void showProgressDialog(boolean cancelable) {
        String message = getResources().getString(R.string.start_progress);

        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(message, cancelable);

        // Shown under a fixed tag so hideProgressDialog can find it again; if that lookup returns
        // null, hiding does nothing.
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PROGRESS);
    }

    @Override
    public void hideProgressDialog() {
        ProgressDialogFragment fragment = (ProgressDialogFragment)
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PROGRESS);

        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Both presenter requests open the progress dialog with cancelable set to false, so no cancel
     * handling is done here.
     */
    @Override
    public void onProgressDialogCancel(String tag) {
    }

    @Override
    public void showKeyPairInfoDialog(int titleResId, int messageResId) {
        InfoDialogFragment fragment = InfoDialogFragment.newInstance(
                getString(titleResId),
                getString(messageResId),
                false);

        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_KEY_PAIR_INFO);
    }

    @Override
    public void onInfoDialogOk(String tag) {
        // Only the key pair info dialog finishes the activity; OK on any other tagged info dialog
        // is ignored.
        switch (tag) {
            case FRAGMENT_TAG_KEY_PAIR_INFO:
                finish();
                break;
        }
    }

    @Override
    public void showError(int messageId, Object... args) {
        // Delegates to whichever fragment is current; the format args are dropped because the
        // fragments take only a resource id.
        mFragment.showError(messageId);
    }

    private void initViews() {
        setContentView(R.layout.activity_encrypt_setup);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow arrives as android.R.id.home and closes the activity in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setStatusBarColor() {
        int colorStatusBarBg = mBrandingHelper.getStatusBarBgColor();

        UiUtils.setStatusBarBgColor(this, colorStatusBarBg);
    }

    private void setToolBarColor() {
        int colorToolBarBg = mBrandingHelper.getToolBarBgColor();

        UiUtils.setToolbarBgColor(mToolbar, colorToolBarBg);

        int colorToolBarIconText = mBrandingHelper.getToolBarIconTextColor();

        UiUtils.setToolBarIconTextColor(mToolbar, colorToolBarIconText);
    }
}
