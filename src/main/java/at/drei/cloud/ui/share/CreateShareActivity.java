/*
 * Hosts share creation as the view of a CreateSharePresenter. onCreate reads the mode and node id
 * from the intent and hands them to the presenter, and the View methods below then fill the
 * screen. Depending on the mode, a download or an upload settings fragment is placed in the
 * content container, and each update method forwards a value to whichever of the two fragment
 * fields is set, skipping null ones. Dialogs for date, count, quota, expiry period and note are
 * shown by tag, and their results come back through the listener callbacks, which hand them to the
 * presenter.
 */
package at.drei.cloud.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.R;
import at.drei.cloud.ui.AdvancedRadioGroupDialogFragment;
import at.drei.cloud.ui.AuthBaseActivity;
import at.drei.cloud.ui.DatePickerDialogFragment;
import at.drei.cloud.ui.NoteDialogFragment;
import at.drei.cloud.ui.ProgressDialogFragment;
import at.drei.cloud.util.UiUtils;

import java.util.Calendar;

public class CreateShareActivity extends AuthBaseActivity implements CreateShareContract.View,
        ProgressDialogFragment.ProgressDialogListener, NoteDialogFragment.NoteDialogListener,
        DatePickerDialogFragment.DatePickerDialogListener, AdvancedRadioGroupDialogFragment.AdvancedRadioGroupDialogListener {

    /**
     * MODE_UNKNOWN is the default passed to getIntExtra; with it no title is set and
     * showLimitCountDialog opens no dialog.
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_DOWNLOAD = 1;
    public static final int MODE_UPLOAD = 2;

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_NODE_ID = "node_id";

    private static final String FRAGMENT_TAG_PROGRESS = "progress_fragment";
    private static final String FRAGMENT_TAG_NOTE_DIALOG = "note_fragment_dialog";
    private static final String FRAGMENT_TAG_DATE_DIALOG = "date_fragment_dialog";
    /**
     * onAdvancedRadioGroupDialogSelect matches the request token against the count, quota and
     * period tags to decide which presenter setter gets the chosen value.
     */
    private static final String FRAGMENT_TAG_LIMIT_COUNT_DIALOG = "limit_count_dialog";
    private static final String FRAGMENT_TAG_LIMIT_QUOTA_DIALOG = "limit_quota_dialog";
    private static final String FRAGMENT_TAG_FILES_EXPIRE_PERIOD_DIALOG = "delete_uploads_dialog";

    /**
     * Used both when adding a fragment and when finding it again in onResume.
     */
    private static final String FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE = "create_download_share_fragment";
    private static final String FRAGMENT_TAG_CREATE_UPLOAD_SHARE = "create_upload_share_fragment";

    private int mMode;
    private Toolbar mToolbar;

    private BrandingHelper mBrandingHelper;

    private CreateShareContract.Presenter mPresenter;
    /**
     * Either field may be null, so every forwarding method checks before calling.
     */
    private CreateDownloadShareFragment mDownloadShareFragment;
    private CreateUploadShareFragment mUploadShareFragment;

    @Override
    public CreateShareContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter and branding helper are set up before super.onCreate, so getPresenter
        // already returns a value if the base class calls it during creation.
        mPresenter = new CreateSharePresenter(this);
        mPresenter.setView(this);
        mBrandingHelper = mPresenter.getBrandingHelper();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing mode extra stops creation with IllegalStateException, while a missing node id
        // falls back to 0.
        if (!intent.hasExtra(EXTRA_MODE))
            throw new IllegalStateException("Extra '" + EXTRA_MODE + "' must be provided!");
        mMode = intent.getIntExtra(EXTRA_MODE, MODE_UNKNOWN);
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        if (mMode == MODE_DOWNLOAD) {
            setTitle(R.string.activity_title_create_download_share);
        } else if (mMode == MODE_UPLOAD) {
            setTitle(R.string.activity_title_create_upload_share);
        }

        // Mode and node id reach the presenter before the layout is set and before onRestoreState
        // gets the saved bundle, which is null on a first start.
        mPresenter.setParameters(mMode, nodeId);

        initViews();

        mPresenter.onRestoreState(savedInstanceState);
    }

    private void initViews() {
        setContentView(R.layout.activity_create_share);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // The up arrow is replaced by a cancel icon; tapping it ends the activity in
            // onOptionsItemSelected without creating a share.
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_cancel_white_24dp);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPresenter.onStart();

        // Branding colors are applied on every start, after the presenter's onStart.
        setStatusBarColor();
        setToolBarColor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPresenter.onResume();

        // After recreation the fragment manager holds new fragment objects, so the fields are
        // reloaded by tag; a tag with no fragment yields null, which the update methods skip.
        mDownloadShareFragment = (CreateDownloadShareFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE);
        mUploadShareFragment = (CreateUploadShareFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CREATE_UPLOAD_SHARE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPresenter.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The presenter writes its state into outState before super runs; onCreate passes the same
        // bundle back through onRestoreState.
        mPresenter.onSaveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; returning true lets the menu be shown.
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the cancel icon set in initViews.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDownloadShareFragment(Calendar expirationDate, boolean shouldPassword) {
        // showUploadShareFragment uses the same two keys; the Calendar goes in through
        // putSerializable.
        Bundle args = new Bundle();
        args.putSerializable("expire_date", expirationDate);
        args.putBoolean("is_password_required", shouldPassword);

        mDownloadShareFragment = new CreateDownloadShareFragment();
        mDownloadShareFragment.setArguments(args);

        // replace puts the new fragment into container_content in place of any earlier one; commit
        // schedules the transaction rather than running it at once.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, mDownloadShareFragment, FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE)
                .commit();
    }

    @Override
    public void showUploadShareFragment(Calendar expirationDate, boolean shouldPassword) {
        Bundle args = new Bundle();
        args.putSerializable("expire_date", expirationDate);
        args.putBoolean("is_password_required", shouldPassword);

        mUploadShareFragment = new CreateUploadShareFragment();
        mUploadShareFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, mUploadShareFragment, FRAGMENT_TAG_CREATE_UPLOAD_SHARE)
                .commit();
    }

    @Override
    public void updateExpirationDateView(Calendar expireDate) {
        // Both fragments are tried, and only a non-null one receives the date.
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.updateExpirationDateViews(expireDate);
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateExpirationDateViews(expireDate);
    }

    @Override
    public void updatePasswordView(String password) {
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.updatePasswordViews(password);
        if (mUploadShareFragment != null)
            mUploadShareFragment.updatePasswordViews(password);
    }

    @Override
    public void updateNotifyCreatorView(boolean notifyCreator) {
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.updateNotifyCreatorViews(notifyCreator);
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateNotifyCreatorViews(notifyCreator);
    }

    /**
     * Only the download fragment has a creator-name option, so the upload fragment is not called.
     */
    @Override
    public void updateShowCreatorNameView(boolean showCreatorName) {
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.updateShowCreatorNameViews(showCreatorName);
    }

    @Override
    public void updateLimitCountView(int limitCount) {
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.updateLimitCountViews(limitCount);
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateLimitCountViews(limitCount);
    }

    /**
     * Files expiry period, file listing and max quota exist only on the upload fragment.
     */
    @Override
    public void updateFilesExpirePeriodView(int filesExpirePeriod) {
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateFilesExpirePeriodViews(filesExpirePeriod);
    }

    @Override
    public void updateListFilesView(boolean listFiles) {
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateListFilesViews(listFiles);
    }

    @Override
    public void updateMaxQuotaView(long maxQuota) {
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateMaxQuotaViews(maxQuota);
    }

    @Override
    public void updateNoteView(String note) {
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.updateNoteView(note);
        if (mUploadShareFragment != null)
            mUploadShareFragment.updateNoteView(note);
    }

    @Override
    public void showAdvanced() {
        if (mDownloadShareFragment != null)
            mDownloadShareFragment.showAdvanced();
        if (mUploadShareFragment != null)
            mUploadShareFragment.showAdvanced();
    }

    @Override
    public void showExpireDateDialog(Calendar currentExpireDate) {
        DatePickerDialogFragment dialog =
                DatePickerDialogFragment.newInstance(currentExpireDate);

        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_DATE_DIALOG);
    }

    @Override
    public void showLimitCountDialog(int currentLimitCount) {
        // Zero and negative counts both preselect "0": -1 becomes "0", while 7 stays "7".
        if (currentLimitCount <=0)
            currentLimitCount = 0;
        String preselectedValue = Integer.toString(currentLimitCount);

        // Both count dialogs share one tag, so either choice arrives as the limit-count case in
        // onAdvancedRadioGroupDialogSelect.
        if (mMode == MODE_DOWNLOAD) {
            CountDownloadsDialogFragment dialog = CountDownloadsDialogFragment.newInstance(preselectedValue);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_LIMIT_COUNT_DIALOG);
        } else if (mMode == MODE_UPLOAD) {
            CountUploadsDialogFragment dialog = CountUploadsDialogFragment.newInstance(preselectedValue);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_LIMIT_COUNT_DIALOG);
        }

    }

    @Override
    public void showFilesExpirePeriodDialog(int currentFilesExpirePeriod) {
        if (currentFilesExpirePeriod <=0)
            currentFilesExpirePeriod = 0;
        String preselectedValue = Integer.toString(currentFilesExpirePeriod);

        ExpirePeriodDialogFragment dialog = ExpirePeriodDialogFragment.newInstance(preselectedValue);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_FILES_EXPIRE_PERIOD_DIALOG);
    }

    @Override
    public void showMaxQuotaDialog(long currentMaxQuota) {
        // Same clamping as the count: a negative quota preselects "0", formatted with
        // Long.toString since the quota is a long.
        if (currentMaxQuota <=0)
            currentMaxQuota = 0;
        String preselectedValue = Long.toString(currentMaxQuota);

        MaxQuotaDialogFragment dialog = MaxQuotaDialogFragment.newInstance(preselectedValue);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_LIMIT_QUOTA_DIALOG);
    }

    @Override
    public void showNoteDialog(String currentNote) {
        NoteDialogFragment dialog = NoteDialogFragment.
                newInstance(getString(R.string.title_note), getString(R.string.shares_dialog_notes_description), currentNote);

        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_NOTE_DIALOG);
    }

    @Override
    public void showProgressDialog(boolean cancelable) {
        ProgressDialogFragment dialog = ProgressDialogFragment.
                newInstance(getResources().getString(R.string.start_progress), cancelable);

        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_PROGRESS);
    }

    @Override
    public void hideProgressDialog() {
        // The dialog is found by tag rather than held in a field, so it can still be dismissed
        // after recreation; with no dialog showing nothing happens.
        ProgressDialogFragment progressFragment =
                (ProgressDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_TAG_PROGRESS);
        if (progressFragment != null) {
            progressFragment.dismiss();
        }
    }

    /**
     * The cancel callbacks leave the presenter's values unchanged.
     */
    @Override
    public void onProgressDialogCancel(String requestToken) {

    }

    @Override
    public void onNoteDialogCancel() {

    }

    @Override
    public void onNoteDialogSave(String note) {
        mPresenter.handleSetNote(note);
    }

    @Override
    public void onDateCancel() {

    }

    @Override
    public void onDateSet(Calendar calendar) {
        mPresenter.handleSetExpireDate(calendar);
    }

    @Override
    public void onAdvancedRadioGroupDialogSelect(String requestToken, String value) {
        // An empty value means 0: "" gives 0 and "10" gives 10. A non-numeric value would throw
        // NumberFormatException from the parse call.
        switch (requestToken) {
            case FRAGMENT_TAG_LIMIT_COUNT_DIALOG:
                int limitCount = (!value.isEmpty() ? Integer.parseInt(value) : 0);
                mPresenter.handleSetLimitCount(limitCount);
                break;
            case FRAGMENT_TAG_LIMIT_QUOTA_DIALOG:
                long maxQuota = (!value.isEmpty() ? Long.parseLong(value) : 0);
                mPresenter.handleSetMaxQuota(maxQuota);
                break;
            case FRAGMENT_TAG_FILES_EXPIRE_PERIOD_DIALOG:
                int filesExpirePeriod = (!value.isEmpty() ? Integer.parseInt(value) : 0);
                mPresenter.handleSetFilesExpirePeriod(filesExpirePeriod);
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onAdvancedRadioGroupDialogCancel(String requestToken) {

    }

    /**
     * The status bar color comes from the presenter's branding helper.
     */
    private void setStatusBarColor() {
        int statusBarColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarColor);
    }

    /**
     * The toolbar gets both a background color and a separate color for its icons and text.
     */
    private void setToolBarColor() {
        int toolBarColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, toolBarColor);

        int iconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, iconTextColor);
    }
}
