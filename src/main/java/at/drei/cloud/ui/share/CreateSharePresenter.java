/*
 * Holds every option of the share being created and mediates between the create-share view and
 * ShareServiceAdapter. setView and setParameters must be called before onStart. On first start,
 * onStart looks up the node asynchronously, derives the password rule and the default expiry from
 * it, and tells the view which fragment to show. Each handle method stores one value and echoes it
 * to the view. The execute methods send the stored values to the service, whose listener callbacks
 * open the detail screen or show an error. The initialization flag and all option fields go
 * through the Bundle so that they survive recreation.
 */
package at.drei.cloud.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.R;
import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.ServerData;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.share.ShareServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;

import java.util.Calendar;
import java.util.Date;

public class CreateSharePresenter extends AuthBasePresenter
    implements CreateShareContract.Presenter, ShareServiceAdapter.Listener {

    private static final String STATE_INITIALIZED = "initialized";
    private static final String STATE_IS_PASSWORD_REQUIRED = "is_password_required";
    private static final String STATE_PASSWORD_POLICIES_ID = "password_policies_id";
    private static final String STATE_SHOW_CREATOR_NAME = "show_creator_name";
    private static final String STATE_NOTIFY_CREATOR = "notify_creator";
    private static final String STATE_FILES_EXPIRE_PERIOD = "files_expire_period";
    private static final String STATE_LIST_FILES = "list_files";
    private static final String STATE_PASSWORD = "password";
    private static final String STATE_EXPIRE_DATE = "expire_date";
    private static final String STATE_LIMIT_COUNT = "limit_count";
    private static final String STATE_MAX_QUOTA = "max_quota";
    private static final String STATE_NOTE = "note";

    /**
     * The request codes tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_SHOW_SHARE = 0;
    private static final int REQUEST_CODE_GET_PASSWORD = 1;

    /**
     * Once true, later onStart calls and restored instances skip initialization, so the user's
     * edits are not replaced by defaults.
     */
    private boolean mInitialized = false;
    private long mNodeId = 0;
    /**
     * 1 selects the download share and 2 the upload share; any other value leaves the expiry at
     * today and shows no fragment.
     */
    private int mMode;
    private CreateShareContract.View mView;
    private ServerData mServerData;
    /**
     * Field initializers run after the super constructor returns, so mApplication must already be
     * assigned by AuthBasePresenter.
     */
    private NodeDataDao mNodeDao = mApplication.getDatabase().nodeDataDao();
    private ShareServiceAdapter mShareService = new ShareServiceAdapter(mApplication);

    private boolean mIsPasswordRequired;
    /**
     * Set to 1 or 2 by initConditions and passed on to the password screen.
     */
    private long mPasswordPoliciesId;
    /**
     * Null when no password is set; it is passed to the service unchanged.
     */
    private String mPassword;
    /**
     * Null means the share has no expiry date.
     */
    private Calendar mExpireDate;
    private boolean mShowCreatorName;
    private boolean mNotifyCreator;
    private int mFilesExpirePeriod;
    private boolean mListFiles;
    private int mLimitCount;
    private long mMaxQuota;
    private String mNote;

    public CreateSharePresenter(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void setView(CreateShareContract.View view) {
        mView = view;
    }

    @Override
    public void setParameters(int nodeMode, long nodeId) {
        mMode = nodeMode;
        mNodeId = nodeId;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // On first launch there is nothing to restore, and the field defaults remain.
        if (savedInstanceState == null) return;
        mInitialized = savedInstanceState.getBoolean(STATE_INITIALIZED);
        mIsPasswordRequired = savedInstanceState.getBoolean(STATE_IS_PASSWORD_REQUIRED);
        mPasswordPoliciesId = savedInstanceState.getLong(STATE_PASSWORD_POLICIES_ID);
        mExpireDate = (Calendar) savedInstanceState.getSerializable(STATE_EXPIRE_DATE);
        mPassword = savedInstanceState.getString(STATE_PASSWORD);
        mShowCreatorName = savedInstanceState.getBoolean(STATE_SHOW_CREATOR_NAME, false);
        mNotifyCreator = savedInstanceState.getBoolean(STATE_NOTIFY_CREATOR, false);
        mFilesExpirePeriod = savedInstanceState.getInt(STATE_FILES_EXPIRE_PERIOD, 0);
        mListFiles = savedInstanceState.getBoolean(STATE_LIST_FILES, false);
        mLimitCount = savedInstanceState.getInt(STATE_LIMIT_COUNT, 0);
        mMaxQuota = savedInstanceState.getLong(STATE_MAX_QUOTA, 0);
        mNote = savedInstanceState.getString(STATE_NOTE);
    }

    @Override
    public void onSaveState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(STATE_INITIALIZED, mInitialized);
        savedInstanceState.putBoolean(STATE_IS_PASSWORD_REQUIRED, mIsPasswordRequired);
        savedInstanceState.putLong(STATE_PASSWORD_POLICIES_ID, mPasswordPoliciesId);
        savedInstanceState.putSerializable(STATE_EXPIRE_DATE, mExpireDate);
        savedInstanceState.putString(STATE_PASSWORD, mPassword);
        savedInstanceState.putBoolean(STATE_SHOW_CREATOR_NAME, mShowCreatorName);
        savedInstanceState.putBoolean(STATE_NOTIFY_CREATOR, mNotifyCreator);
        savedInstanceState.putInt(STATE_FILES_EXPIRE_PERIOD, mFilesExpirePeriod);
        savedInstanceState.putBoolean(STATE_LIST_FILES, mListFiles);
        savedInstanceState.putInt(STATE_LIMIT_COUNT, mLimitCount);
        savedInstanceState.putLong(STATE_MAX_QUOTA, mMaxQuota);
        savedInstanceState.putString(STATE_NOTE, mNote);
    }

    @Override
    public void onStart() {
        // Refreshed on every start, not only on the first one, so initView always reads the
        // current server defaults.
        mServerData = mApplication.getServerData();
        if (!mInitialized) {
            // The result arrives later on the observer, so the view shows no fragment until the
            // node lookup completes.
            mNodeDao.getNodeAsyncResult(mNodeId).observe(
                mActivity,
                new AsyncResult.Observer<NodeData>() {
                    @Override
                    public void onResult(NodeData result) {
                        // A node that is not found is treated as unencrypted.
                        boolean isNodeEncrypted = result != null && result.isEncrypted();
                        initConditions(isNodeEncrypted);
                        initView();
                        // Set only after the view has been told to show its fragment, so the
                        // defaults are applied exactly once per fresh session.
                        mInitialized = true;
                    }
                }
            );
        }
    }

    private void initConditions(boolean isEncrypted) {
        // encrypted nodes require a password for download shares
        if (mMode == 1 && isEncrypted) {
            mIsPasswordRequired = true;
            mPasswordPoliciesId = 1;
        } else {
            mIsPasswordRequired = false;
            mPasswordPoliciesId = 2;
        }
    }

    private void initView() {
        // Stays 0 for an unknown mode, which makes the expiry today.
        int daysToAdd = 0;
        if (mMode == 1) {
            daysToAdd = mServerData.getDefaultDownShareExpirationPeriod();
        } else if (mMode == 2) {
            daysToAdd = mServerData.getDefaultUpShareExpirationPeriod();
        }
        mExpireDate = Calendar.getInstance();
        // Example: a server default of 7 days gives the current moment plus seven days, keeping
        // the time of day.
        mExpireDate.add(Calendar.DAY_OF_MONTH, daysToAdd);

        if (mMode == 1) {
            // The view builds the matching fragment from the date and the flag, and the fragment
            // shows them as its initial values.
            mView.showDownloadShareFragment(mExpireDate, mIsPasswordRequired);
        } else if (mMode == 2) {
            mView.showUploadShareFragment(mExpireDate, mIsPasswordRequired);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is the service listener only between onResume and onPause.
        registerServiceListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterServiceListeners();
    }

    private void registerServiceListeners() {
        mShareService.setListener(this);
    }

    private void unregisterServiceListeners() {
        mShareService.setListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the detail screen always closes this screen, whatever its result, so
        // the user does not return to the filled form.
        if (requestCode == REQUEST_CODE_SHOW_SHARE) {
            mActivity.finish();
        }
        // A cancelled password screen leaves the current password unchanged.
        if (requestCode == REQUEST_CODE_GET_PASSWORD && resultCode == Activity.RESULT_OK) {
            mPassword = data.getStringExtra("password");
            mView.updatePasswordView(mPassword);
        }
    }

    @Override
    public void handleShowAdvanced() {
        mView.showAdvanced();
    }

    @Override
    public void handleShowExpireDateDialog() {
        mView.showExpireDateDialog(mExpireDate);
    }

    @Override
    public void handleSetExpireDate(Calendar date) {
        mExpireDate = date;
        mView.updateExpirationDateView(mExpireDate);
    }

    @Override
    public void handleClearExpireDate() {
        // Clearing the date means no expiry; the view then shows "not set".
        mExpireDate = null;
        mView.updateExpirationDateView(mExpireDate);
    }

    @Override
    public void handleShowPasswordActivity() {
        Intent getPasswordIntent = new Intent(mActivity, SharePasswordActivity.class);
        // The current rule, policy id and password are handed over so the password screen can
        // apply and prefill them.
        getPasswordIntent.putExtra("is_password_required", mIsPasswordRequired);
        getPasswordIntent.putExtra("password_policies_id", mPasswordPoliciesId);
        getPasswordIntent.putExtra("password", mPassword);
        mActivity.startActivityForResult(getPasswordIntent, REQUEST_CODE_GET_PASSWORD);
    }

    @Override
    public void handleClearPassword() {
        // The field becomes null, but the view gets an empty string, which the fragment needs and
        // shows as "not set".
        mPassword = null;
        mView.updatePasswordView("");
    }

    @Override
    public void handleSetShowCreatorName(boolean showCreatorName) {
        mShowCreatorName = showCreatorName;
        mView.updateShowCreatorNameView(showCreatorName);
    }

    @Override
    public void handleSetNotifyCreator(boolean notifyCreator) {
        mNotifyCreator = notifyCreator;
        mView.updateNotifyCreatorView(notifyCreator);
    }

    @Override
    public void handleShowLimitCountDialog() {
        mView.showLimitCountDialog(mLimitCount);
    }

    @Override
    public void handleSetLimitCount(int limitCount) {
        mLimitCount = limitCount;
        mView.updateLimitCountView(mLimitCount);
    }

    @Override
    public void handleShowFilesExpirePeriodDialog() {
        mView.showFilesExpirePeriodDialog(mFilesExpirePeriod);
    }

    @Override
    public void handleSetFilesExpirePeriod(int filesExpirePeriod) {
        mFilesExpirePeriod = filesExpirePeriod;
        mView.updateFilesExpirePeriodView(mFilesExpirePeriod);
    }

    @Override
    public void handleSetListFiles(boolean listFiles) {
        mListFiles = listFiles;
        mView.updateListFilesView(listFiles);
    }

    @Override
    public void handleShowMaxQuotaDialog() {
        mView.showMaxQuotaDialog(mMaxQuota);
    }

    @Override
    public void handleSetMaxQuota(long maxQuota) {
        mMaxQuota = maxQuota;
        mView.updateMaxQuotaView(mMaxQuota);
    }

    @Override
    public void handleShowNoteDialog() {
        mView.showNoteDialog(mNote);
    }

    @Override
    public void handleSetNote(String note) {
        mNote = note;
        mView.updateNoteView(note);
    }

    @Override
    public void executeCreateDownloadShare() {
        // A null calendar becomes a null Date, which asks the service for a share without expiry.
        Date expireDate = mExpireDate != null ? mExpireDate.getTime() : null;
        mShareService.createDownloadShare(
            mNodeId, expireDate, mPassword, mShowCreatorName, mNotifyCreator, mLimitCount, mNote
        );
    }

    @Override
    public void executeCreateUploadShare() {
        Date expireDate = mExpireDate != null ? mExpireDate.getTime() : null;
        // Unlike the download share, this sends the file expiry period, the file listing flag and
        // the maximum quota, and it does not send the show-creator-name flag.
        mShareService.createUploadShare(
            mNodeId, expireDate, mPassword, mNotifyCreator, mFilesExpirePeriod, mListFiles,
            mLimitCount, mMaxQuota, mNote
        );
    }

    @Override
    public void onCreateDownloadShareSuccess(DownloadShareData share) {
        // The result is set before the detail screen opens, so the caller sees OK when this
        // activity later finishes.
        mActivity.setResult(Activity.RESULT_OK);
        Intent showShare = new Intent(mActivity, DetailShareActivity.class);
        showShare.putExtra("mode", 1);
        showShare.putExtra("download_share", share);
        // The password is passed separately so the detail screen can show it alongside the share
        // data.
        showShare.putExtra("password", mPassword);
        mActivity.startActivityForResult(showShare, REQUEST_CODE_SHOW_SHARE);
    }

    @Override
    public void onCreateDownloadShareError(DreiCloudResponseCode responseCode) {
        showError(responseCode);
    }

    @Override
    public void onCreateUploadShareSuccess(UploadShareData shareData) {
        mActivity.setResult(Activity.RESULT_OK);
        Intent showShare = new Intent(mActivity, DetailShareActivity.class);
        showShare.putExtra("mode", 2);
        showShare.putExtra("upload_share", shareData);
        showShare.putExtra("password", mPassword);
        mActivity.startActivityForResult(showShare, REQUEST_CODE_SHOW_SHARE);
    }

    @Override
    public void onCreateUploadShareError(DreiCloudResponseCode responseCode) {
        showError(responseCode);
    }

    @Override
    public void onRequestQrCodeSuccess(Bitmap qrCode) {
        // not used when creating a share
    }

    @Override
    public void onRequestQrCodeError(DreiCloudResponseCode responseCode) {
        // not used when creating a share
    }

    @Override
    protected void showError(DreiCloudResponseCode responseCode) {
        // Authentication failures get their own dialog; every other code gets the generic error
        // dialog.
        if (responseCode.isAuthError()) {
            mView.showAuthErrorDialog(R.string.title_error, responseCode.getTextResId());
        } else {
            mView.showErrorDialog(R.string.title_error, responseCode.getTextResId());
        }
    }
}
