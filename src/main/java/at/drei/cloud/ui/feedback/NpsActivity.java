package at.drei.cloud.ui.feedback;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.BaseActivity;
import at.drei.cloud.util.UiUtils;

/**
 * This Activity displays the NPS survey.
 *
 * This Activity Contains:
 * <ul><li>the NPS score and feedback form</li></ul>
 *
 * Leaving the screen without sending (close button or back) skips the survey, which also finishes
 * the activity.
 */
public class NpsActivity extends BaseActivity implements NpsContract.View {

    private Toolbar mToolbar;

    private BrandingHelper mBrandingHelper;

    private static final String FRAGMENT_TAG = "fragment";

    private NpsContract.Presenter mPresenter;

    @Override
    public NpsContract.Presenter getPresenter() {
        return mPresenter;
    }

    /**
     * The presenter is created before super.onCreate, because a fragment restored during
     * super.onCreate fetches it from this activity in its own onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set the MVP View reference
        mPresenter = new NpsPresenter(this);
        mPresenter.setView(this);

        // Get the branding from the presenter
        mBrandingHelper = mPresenter.getBrandingHelper();

        super.onCreate(savedInstanceState);
        initViews();
        mPresenter.onRestoreState(savedInstanceState);
    }

    private void initViews() {
        setContentView(R.layout.activity_nps);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_cancel_white_24dp);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager already holds the fragment under this tag.
        NpsFragment fragment = (NpsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new NpsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPresenter.onStart();

        // Branding colours are applied again on every start.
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
        // The close button skips the survey; the presenter finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            mPresenter.executeSkipNpsFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back skips the survey too. super is not called; the presenter finishes the activity.
        mPresenter.executeSkipNpsFeedback();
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
