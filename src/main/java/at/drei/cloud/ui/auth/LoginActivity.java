package at.drei.cloud.ui.auth;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.BaseActivity;
import at.drei.cloud.util.UiUtils;

/**
 * Login screen. Hosts the OAuth authorization page, whose redirect the fragment hands to the
 * presenter.
 */
public class LoginActivity extends BaseActivity implements LoginContract.View {

    private static final String FRAGMENT_TAG = "login_fragment";

    private BrandingHelper mBrandingHelper;

    private Toolbar mToolbar;

    private LoginFragment mFragment;

    private LoginContract.Presenter mPresenter;

    @Override
    public LoginContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before super.onCreate. A fragment restored there reads it in
        // its own onCreate.
        mPresenter = new LoginPresenter(this);
        mPresenter.setView(this);
        mBrandingHelper = mPresenter.getBrandingHelper();

        super.onCreate(savedInstanceState);

        mPresenter.onRestoreState(savedInstanceState);

        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_login);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager already holds the fragment.
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putString(OAuthLoginFragment.BUNDLE_KEY_AUTHORIZATION_URL,
                    mPresenter.getAuthorizationUrl());

            fragment = new OAuthLoginFragment();
            fragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG)
                    .commit();
        }
        mFragment = (LoginFragment) fragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setStatusBarColor();
        setToolBarColor();
        mFragment.setViewColors();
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
        mPresenter.onSaveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up returns to the start screen without logging in.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * A failed login returns to the start screen, from where the user can try again.
     */
    @Override
    public void onErrorDialogOk(String tag) {
        finish();
    }

    private void setStatusBarColor() {
        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }

    private void setToolBarColor() {
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, toolBarBgColor);
        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);
    }
}
