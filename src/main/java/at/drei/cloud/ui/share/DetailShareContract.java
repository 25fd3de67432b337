/*
 * Declares the two halves of the share detail screen. The presenter takes the mode, share and
 * password, runs the QR code request and the share actions, and reports QR readiness. The view
 * swaps in the fragment for the mode and redraws the QR code when asked.
 */
package at.drei.cloud.ui.share;

import android.graphics.Bitmap;

import at.drei.cloud.model.DownloadShareData;
import at.drei.cloud.model.UploadShareData;
import at.drei.cloud.ui.AuthBaseContract;

public interface DetailShareContract
{
    interface Presenter extends AuthBaseContract.Presenter
    {
        void setView(View view);

        void setParameters(int mode, DownloadShareData downloadShare, String password);
        void setParameters(int mode, UploadShareData uploadShare, String password);

        void onStart();

        DownloadShareData getDownloadShare();
        UploadShareData getUploadShare();
        Bitmap getQrCodeBitmap();

        boolean isQrCodeBitmapReady();

        void executeShareLink();
        void executeShareQrCode();
        void executeSharePassword();
    }

    interface View extends AuthBaseContract.View
    {
        void showDownloadShareFragment();
        void showUploadShareFragment();

        void refreshQrCode();
    }
}
