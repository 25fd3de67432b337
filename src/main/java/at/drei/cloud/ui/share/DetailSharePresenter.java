/*
 * Presenter for the share detail screen. The activity passes it a mode plus the download or upload
 * share and a password. On the first start it asks the view for the matching fragment. On resume
 * it registers with the share service and requests the share's QR code, and the QR callbacks store
 * the result and tell the view to redraw. Three flags and the bitmap go into the saved instance
 * state, so a recreated screen neither adds a second fragment nor repeats a finished request. The
 * link, QR and password actions each hand data to the system share chooser.
 */
package at.drei.cloud.ui.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.R;
import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.share.ShareServiceAdapter;
import at.drei.cloud.ui.AuthBasePresenter;
import at.drei.cloud.util.ImageUtils;

import java.io.IOException;

public class DetailSharePresenter extends AuthBasePresenter implements DetailShareContract.Presenter,
                                                               ShareServiceAdapter.Listener
{
    /**
     * These are the bundle keys for onSaveState and onRestoreState; the bitmap is stored as a
     * Parcelable.
     */
    private static final String STATE_INITIALIZED          = "initialized";
    private static final String STATE_QR_CODE              = "qr_code";
    private static final String STATE_QR_CODE_LOADED       = "qr_code_loaded";
    private static final String STATE_QR_CODE_READY        = "qr_code_ready";

    private DetailShareContract.View mView;

    private ShareServiceAdapter mShareService;

    /**
     * mMode selects which of the two shares is used. Only one setParameters overload is called, so
     * the other share stays null.
     */
    private int mMode;
    private DownloadShareData   mDownloadShare;
    private UploadShareData     mUploadShare;
    private String              mPassword;

    /**
     * mInitialized means a fragment was placed, mIsQrCodeBitmapLoaded means the request was sent,
     * and mIsQrCodeBitmapReady means a reply arrived, whether success or error.
     */
    private boolean mInitialized           = false;
    private boolean mIsQrCodeBitmapLoaded  = false;
    private boolean mIsQrCodeBitmapReady   = false;
    /**
     * Null both before a reply and after an error reply. Fragments tell these cases apart with the
     * ready flag.
     */
    private Bitmap  mQrCodeBitmap          = null;

    public DetailSharePresenter(AppCompatActivity activity)
    {
        super(activity);

        mShareService = new ShareServiceAdapter(mApplication);
    }

    @Override
    public void setView(DetailShareContract.View view)
    {
        mView = view;
    }

    @Override
    public void setParameters(int mode, DownloadShareData downloadShare, String password)
    {
        mMode = mode;
        mDownloadShare = downloadShare;
        mPassword = password;
    }

    @Override
    public void setParameters(int mode, UploadShareData uploadShare, String password)
    {
        mMode = mode;
        mUploadShare = uploadShare;
        mPassword = password;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState)
    {
        // A fresh launch passes null and keeps the initial values: all flags false and no bitmap.
        if (savedInstanceState == null)
        {
            return;
        }

        mInitialized          = savedInstanceState.getBoolean(STATE_INITIALIZED);
        mIsQrCodeBitmapLoaded = savedInstanceState.getBoolean(STATE_QR_CODE_LOADED);
        mIsQrCodeBitmapReady  = savedInstanceState.getBoolean(STATE_QR_CODE_READY);
        mQrCodeBitmap         = savedInstanceState.getParcelable(STATE_QR_CODE);
    }

    @Override
    public void onSaveState(Bundle outState)
    {
        outState.putBoolean(STATE_INITIALIZED, mInitialized);
        outState.putBoolean(STATE_QR_CODE_LOADED, mIsQrCodeBitmapLoaded);
        outState.putBoolean(STATE_QR_CODE_READY, mIsQrCodeBitmapReady);
        outState.putParcelable(STATE_QR_CODE, mQrCodeBitmap);
    }

    @Override
    public void onStart()
    {
        // The flag comes from saved state after recreation, so the fragment the framework restored
        // is not replaced.
        if (!mInitialized)
        {
            if (mMode == DetailShareActivity.MODE_DOWNLOAD)
            {
                mView.showDownloadShareFragment();
            }
            else if (mMode == DetailShareActivity.MODE_UPLOAD)
            {
                mView.showUploadShareFragment();
            }

            mInitialized = true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The listener is registered before the request is sent, so a reply that arrives while
        // resumed reaches this presenter.
        registerServiceListeners();

        // The flag is set when the request is sent, not when it answers, so a later resume does
        // not send another request unless no reply had arrived by the last pause.
        if (!mIsQrCodeBitmapLoaded)
        {
            executeGetQrCode();
            mIsQrCodeBitmapLoaded = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        unregisterServiceListeners();

        // If no reply has arrived by the pause, the sent flag is cleared. For example, loaded true
        // and ready false become loaded false, so the next onResume sends the request again.
        if (!mIsQrCodeBitmapReady)
        {
            mIsQrCodeBitmapLoaded = false;
        }
    }

    private void registerServiceListeners()
    {
        mShareService.setListener(this);
    }

    private void unregisterServiceListeners()
    {
        // Clearing the listener detaches this presenter from the service while paused.
        mShareService.setListener(null);
    }

    @Override
    public DownloadShareData getDownloadShare()
    {
        return mDownloadShare;
    }

    @Override
    public UploadShareData getUploadShare()
    {
        return mUploadShare;
    }

    @Override
    public Bitmap getQrCodeBitmap()
    {
        return mQrCodeBitmap;
    }

    @Override
    public boolean isQrCodeBitmapReady()
    {
        return mIsQrCodeBitmapReady;
    }

    private void executeGetQrCode()
    {
        // Any other mode sends no request. The ready flag then stays false and the fragment keeps
        // showing the spinner.
        switch (mMode)
        {
            case DetailShareActivity.MODE_DOWNLOAD:
                mShareService.getDownloadShareQrCode(mDownloadShare.getId());
                break;
            case DetailShareActivity.MODE_UPLOAD:
                mShareService.getUploadShareQrCode(mUploadShare.getId());
                break;
            default:
                break;
        }
    }

    @Override
    public void executeShareLink()
    {
        // Stays empty for an unrecognised mode. Otherwise it is the server URL, the public route
        // for the share type, and the share's access key.
        String url = "";

        switch (mMode)
        {
            case DetailShareActivity.MODE_DOWNLOAD:
                url = mApplication.getServerUrl()
                        + "/#/public/shares-downloads/"
                        + mDownloadShare.getAccessKey();
                break;

            case DetailShareActivity.MODE_UPLOAD:
                url = mApplication.getServerUrl()
                        + "/#/public/shares-uploads/"
                        + mUploadShare.getAccessKey();
                break;

            default:
                break;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        // The link goes out as plain text through a chooser titled with the share_link string.
        mActivity.startActivity(Intent.createChooser(sendIntent, mApplication.getText(R.string.share_link)));
    }

    @Override
    public void executeShareQrCode()
    {
        Uri fileUri;

        // The share's access key becomes the name passed for the temporary image file.
        String fileName = "";

        switch (mMode)
        {
            case DetailShareActivity.MODE_DOWNLOAD:
                fileName = mDownloadShare.getAccessKey();
                break;

            case DetailShareActivity.MODE_UPLOAD:
                fileName = mUploadShare.getAccessKey();
                break;

            default:
                break;
        }

        // Try to save bitmap to the file system
        try
        {
            // Uses the bitmap stored by onRequestQrCodeSuccess. The fragment enables this action
            // only when that bitmap is non-null.
            fileUri = ImageUtils.saveBitmapToTempFile(mApplication, fileName, mQrCodeBitmap);
        }
        catch (IOException e)
        {
            // On a write failure, an error dialog is shown and nothing is shared.
            DreiCloudResponseCode responseCode = DreiCloudResponseCode.FS_FILE_READ_WRITE_FAILED;

            mView.showErrorDialog(R.string.title_error, responseCode.getTextResId());

            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // This grants the receiving app read access to the returned file URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("image/jpg");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        mActivity.startActivity(Intent.createChooser(sendIntent, mApplication.getText(R.string.share_qr_code)));
    }

    @Override
    public void executeSharePassword()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The password comes from the activity's intent extra and is null when none was passed.
        sendIntent.putExtra(Intent.EXTRA_TEXT, mPassword);
        mActivity.startActivity(Intent.createChooser(sendIntent, mApplication.getText(R.string.share_password)));
    }

    @Override
    public void onRequestQrCodeSuccess(Bitmap qrCodeBitmap)
    {
        // The ready flag is set before the view refresh so that refreshQrCodeView leaves the
        // loading state.
        mIsQrCodeBitmapReady = true;
        mQrCodeBitmap = qrCodeBitmap;

        mView.refreshQrCode();
    }

    @Override
    public void onRequestQrCodeError(DreiCloudResponseCode responseCode)
    {
        // Marks ready without storing a bitmap. The fragment then finds ready true and the bitmap
        // null, and shows the error image.
        mIsQrCodeBitmapReady        = true;

        mView.refreshQrCode();
    }

    /**
     * The share-creation callbacks belong to the service listener interface and have no effect on
     * this screen.
     */
    @Override
    public void onCreateDownloadShareSuccess(DownloadShareData downloadShare)
    {
        // Do nothing
    }

    @Override
    public void onCreateDownloadShareError(DreiCloudResponseCode responseCode)
    {
        // Do nothing
    }

    @Override
    public void onCreateUploadShareSuccess(UploadShareData uploadShare)
    {
        // Do nothing
    }

    @Override
    public void onCreateUploadShareError(DreiCloudResponseCode responseCode)
    {
        // Do nothing
    }

    /**
     * The base error hook does nothing here; QR failures reach the view through
     * onRequestQrCodeError instead.
     */
    @Override
    protected void showError(DreiCloudResponseCode responseCode)
    {
        // Do nothing
    }
}
