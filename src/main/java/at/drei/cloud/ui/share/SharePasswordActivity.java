/*
 * Hosts the screen where a share password is entered: it checks the launching intent and wires up
 * a presenter that both this activity and its single fragment use. onCreate builds the presenter
 * and gives it the password policies id before the framework restores fragments, then adds the
 * fragment only when none with the tag exists yet. The fragment validates the input and asks the
 * presenter to return the password as the activity result, while the up button finishes with no
 * result. Branding colors for the status bar and toolbar are applied on every start.
 */
package at.drei.cloud.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.BaseActivity;
import at.drei.cloud.util.UiUtils;

public class SharePasswordActivity extends BaseActivity implements SharePasswordContract.View {

    /**
     * These are the intent extra keys the caller sets; EXTRA_PASSWORD is also the key under which
     * the presenter returns the chosen password.
     */
    public static final String EXTRA_PASSWORD_POLICIES_ID = "password_policies_id";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_IS_PASSWORD_REQUIRED = "is_password_required";

    /**
     * This tag lets initViews find a fragment the fragment manager has already restored.
     */
    private static final String FRAGMENT_TAG = "fragment";

    private SharePasswordContract.Presenter mPresenter;

    private Toolbar mToolbar;

    private BrandingHelper mBrandingHelper;

    @Override
    public SharePasswordContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The presenter is created and given its policies id before super.onCreate. Fragments
        // restored there call getPresenter and read policies data in their own onCreate.
        mPresenter = new SharePasswordPresenter(this);
        mPresenter.setView(this);

        mBrandingHelper = mPresenter.getBrandingHelper();

        Intent intent = getIntent();
        boolean isPasswordRequired = intent.getBooleanExtra(EXTRA_IS_PASSWORD_REQUIRED, false);
        // A missing extra defaults to 0, which is treated as absent and aborts with an
        // IllegalStateException.
        long passwordPoliciesId = intent.getLongExtra(EXTRA_PASSWORD_POLICIES_ID, 0);
        // This may be null; the fragment's getString default turns a null password into an empty
        // string.
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        if (passwordPoliciesId == 0) {
            throw new IllegalStateException("Action missing!");
        }
        mPresenter.setParameters(passwordPoliciesId);

        super.onCreate(savedInstanceState);

        initViews(isPasswordRequired, password);

        // The presenter restores its state only after the views and fragment are set up, and
        // receives null on a fresh start.
        mPresenter.onRestoreState(savedInstanceState);
    }

    private void initViews(final boolean isPasswordRequired, final String password) {
        setContentView(R.layout.activity_nps);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        SharePasswordFragment fragment =
                (SharePasswordFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // On recreation the fragment manager already holds the tagged fragment with its original
        // arguments and view state. So a new fragment is added only on a fresh start, which also
        // avoids stacking duplicates in the container.
        if (fragment == null) {
            showFragment(isPasswordRequired, password);
        }
    }

    private void showFragment(final boolean isPasswordRequired, final String password) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(SharePasswordFragment.BUNDLE_KEY_IS_PASSWORD_REQUIRED, isPasswordRequired);
        arguments.putString(SharePasswordFragment.BUNDLE_KEY_PASSWORD, password);

        SharePasswordFragment fragment = new SharePasswordFragment();
        fragment.setArguments(arguments);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_content, fragment, FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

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
    public void onSaveInstanceState(final Bundle outState) {
        mPresenter.onSaveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true keeps the menu shown; its done item comes from the fragment's
        // onCreateOptionsMenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes without calling setResult, so the caller receives RESULT_CANCELED
                // and no password.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The colors come from the branding helper the presenter supplied in onCreate, so they are
     * looked up again on each start.
     */
    private void setStatusBarColor() {
        int statusBarColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarColor);
    }

    private void setToolBarColor() {
        int toolBarColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, toolBarColor);

        int toolBarTextAndIconColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarTextAndIconColor);
    }
}
