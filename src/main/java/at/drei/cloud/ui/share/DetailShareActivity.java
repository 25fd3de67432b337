/*
 * Hosts the share detail screen for either a download or an upload share, chosen by the integer
 * mode extra. onCreate builds the presenter and passes it the mode, the matching share and an
 * optional password from the intent, then restores the presenter's saved state. The presenter
 * later calls back showDownloadShareFragment or showUploadShareFragment to place the right
 * fragment in the content container, and calls refreshQrCode when a QR code request finishes.
 * Fragments reach the presenter through getPresenter. Lifecycle events are forwarded to the
 * presenter, and branding colours are applied on each start.
 */
package at.drei.cloud.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.ui.AuthBaseActivity;
import at.drei.cloud.util.UiUtils;

public class DetailShareActivity extends AuthBaseActivity implements DetailShareContract.View
{
    /**
     * The tags let onResume find a fragment that the framework recreated, so refreshQrCode can
     * still reach it after the fields were lost.
     */
    private static final String FRAGMENT_TAG_DOWNLOAD_SHARE_DETAIL = "download_share_detail_fragment";
    private static final String FRAGMENT_TAG_DETAIL_UPLOAD_SHARE   = "upload_share_detail_fragment";

    /**
     * Values for EXTRA_MODE. Any value other than 1 or 2 sets no parameters and makes the
     * presenter place no fragment.
     */
    public static final int MODE_UNKNOWN  = 0;
    public static final int MODE_DOWNLOAD = 1;
    public static final int MODE_UPLOAD   = 2;

    public static final String EXTRA_MODE           = "mode";
    public static final String EXTRA_DOWNLOAD_SHARE = "download_share";
    public static final String EXTRA_UPLOAD_SHARE   = "upload_share";
    /**
     * Optional. A missing extra reaches the presenter as a null password.
     */
    public static final String EXTRA_PASSWORD       = "password";

    private DetailShareContract.Presenter mPresenter;

    private Toolbar mToolbar;

    private BrandingHelper mBrandingHelper;

    private DetailDownloadShareFragment mDownloadShareFragment;
    private DetailUploadShareFragment   mUploadShareFragment;

    @Override
    public DetailShareContract.Presenter getPresenter()
    {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The presenter and its parameters are set before super.onCreate. Fragments restored by
        // the framework are created inside super.onCreate, and their onCreate reads the presenter
        // and its share.
        mPresenter = new DetailSharePresenter(this);
        mPresenter.setView(this);

        mBrandingHelper = mPresenter.getBrandingHelper();

        Intent intent = getIntent();

        // Only the extra's presence is checked; an unrecognised value passes and falls through
        // both branches.
        if (!intent.hasExtra(EXTRA_MODE))
        {
            throw new IllegalStateException("Extra '" + EXTRA_MODE + "' must be provided!");
        }

        // The default of 0 is never used, since the check above guarantees the extra exists.
        int mode                        = intent.getIntExtra(EXTRA_MODE, 0);
        DownloadShareData downloadShare = intent.getParcelableExtra(EXTRA_DOWNLOAD_SHARE);
        UploadShareData uploadShare     = intent.getParcelableExtra(EXTRA_UPLOAD_SHARE);
        String password                 = intent.getStringExtra(EXTRA_PASSWORD);

        if (mode == DetailShareActivity.MODE_DOWNLOAD)
        {
            setTitle(R.string.activity_title_create_download_share);
            mPresenter.setParameters(mode, downloadShare, password);
        }
        else if (mode == DetailShareActivity.MODE_UPLOAD)
        {
            setTitle(R.string.activity_title_create_upload_share);
            mPresenter.setParameters(mode, uploadShare, password);
        }

        // Must run after setParameters for the reason given where the presenter is created.
        super.onCreate(savedInstanceState);

        initViews();

        // The restored initialized flag keeps the presenter's onStart from adding a second
        // fragment over the one the framework restored.
        mPresenter.onRestoreState(savedInstanceState);
    }

    private void initViews()
    {
        setContentView(R.layout.activity_detail_share);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        mPresenter.onStart();
        // Colours are applied after the presenter's onStart, on every start.
        setStatusBarColor();
        setToolBarColor();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mPresenter.onResume();

        // Looked up again on each resume, because a recreated activity has lost the references set
        // in showDownloadShareFragment and showUploadShareFragment. Each stays null when that
        // fragment type is absent.
        mDownloadShareFragment = (DetailDownloadShareFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DOWNLOAD_SHARE_DETAIL);

        mUploadShareFragment = (DetailUploadShareFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DETAIL_UPLOAD_SHARE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mPresenter.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        mPresenter.onSaveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // The back key navigates up to the declared parent activity, whereas the toolbar home
        // button below only finishes this one.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's home/up button.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDownloadShareFragment()
    {
        // Kept for refreshQrCode. commit only schedules the transaction, so the fragment's views
        // are created later.
        mDownloadShareFragment = new DetailDownloadShareFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, mDownloadShareFragment, FRAGMENT_TAG_DOWNLOAD_SHARE_DETAIL)
                .commit();
    }

    @Override
    public void showUploadShareFragment()
    {
        mUploadShareFragment = new DetailUploadShareFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, mUploadShareFragment, FRAGMENT_TAG_DETAIL_UPLOAD_SHARE)
                .commit();
    }

    @Override
    public void refreshQrCode()
    {
        // Both fragments use replace on the same container, so normally only one field is set. The
        // download fragment is checked first.
        if (mDownloadShareFragment != null)
        {
            mDownloadShareFragment.refreshQrCodeView();
        }
        else if (mUploadShareFragment != null)
        {
            mUploadShareFragment.refreshQrCodeView();
        }
    }

    private void setStatusBarColor()
    {
        // Set status bar color
        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        // The colour comes from the presenter's branding helper, fetched once in onCreate.
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }

    private void setToolBarColor()
    {
        // Set toolbar background color
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        // The toolbar gets its background colour and its icon and text colour from two separate
        // branding values.
        UiUtils.setToolbarBgColor(mToolbar, toolBarBgColor);

        // Set toolbar icon color
        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);
    }
}
