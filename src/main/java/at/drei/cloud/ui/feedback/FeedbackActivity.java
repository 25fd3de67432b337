package at.drei.cloud.ui.feedback;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.BaseActivity;
import at.drei.cloud.util.UiUtils;

/**
 * This Activity displays UI components to send feedback.
 *
 * This Activity Contains:
 * <ul><li>the feedback form</li></ul>
 */
public class FeedbackActivity extends BaseActivity implements FeedbackContract.View {

    private Toolbar mToolbar;

    private BrandingHelper mBrandingHelper;

    private FeedbackFragment mFragment;
    private static final String FRAGMENT_TAG = "fragment";

    private FeedbackContract.Presenter mPresenter;

    @Override
    public FeedbackContract.Presenter getPresenter() {
        return mPresenter;
    }

    /**
     * The presenter is created and the branding helper read before super.onCreate. A fragment
     * restored during super.onCreate fetches both from this activity in its own onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set the MVP View reference
        mPresenter = new FeedbackPresenter(this);
        mPresenter.setView(this);

        // Get the branding from the presenter
        mBrandingHelper = mPresenter.getBrandingHelper();

        super.onCreate(savedInstanceState);
        initViews();
        // Restored state is handed to the presenter only after the views exist.
        mPresenter.onRestoreState(savedInstanceState);

    }

    private void initViews() {
        setContentView(R.layout.activity_feedback);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);


        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager already holds the fragment under this tag. Adding
        // a new one only on first creation avoids duplicates.
        mFragment = (FeedbackFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new FeedbackFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container_content, mFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Get the Status color's ARGB value from BrandingHelper instance and set it to the status bar.
     */
    private void setStatusBarColor (){
        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }

    /**
     * Get the ToolBar's background and icon text color's ARGB value from BrandingHelper instance
     * and set it to toolbar.
     */
    private void setToolBarColor () {
        // Get the color from the Branding Helper
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar,toolBarBgColor);
        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);
    }

}
