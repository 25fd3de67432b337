/*
 * Defines the two sides of the share-creation screen: View, implemented by CreateShareActivity,
 * shows values and opens dialogs, while Presenter takes user actions and lifecycle calls. The
 * activity calls setView and setParameters before the other presenter methods, then forwards
 * dialog results to the handleSet methods. In the activity, the View's update methods are the path
 * by which values reach the settings fragments.
 */
package at.drei.cloud.ui.share;

import android.content.Intent;

import at.drei.cloud.ui.AuthBaseContract;

import java.util.Calendar;

public interface CreateShareContract {
    interface View extends AuthBaseContract.View {
        /**
         * Both show methods take the same initial expiration date and password-required flag,
         * which the activity passes to the fragment as arguments.
         */
        void showDownloadShareFragment(Calendar expirationDate, boolean shouldPassword);

        void showUploadShareFragment(Calendar expirationDate, boolean shouldPassword);

        void updateExpirationDateView(Calendar expirationDate);

        void updatePasswordView(String password);

        void updateNotifyCreatorView(boolean notifyCreator);

        void updateShowCreatorNameView(boolean showCreatorName);

        void updateLimitCountView(int limitCount);

        void updateFilesExpirePeriodView(int filesExpirePeriod);

        void updateListFilesView(boolean listFiles);

        void updateMaxQuotaView(long maxQuota);

        void updateNoteView(String note);

        void showAdvanced();

        void showExpireDateDialog(Calendar currentExpireDate);

        void showLimitCountDialog(int currentLimitCount);

        void showFilesExpirePeriodDialog(int currentFilesExpirePeriod);

        void showMaxQuotaDialog(long currentMaxQuota);

        void showNoteDialog(String currentNote);

        void showProgressDialog(boolean cancelable);

        void hideProgressDialog();
    }

    interface Presenter extends AuthBaseContract.Presenter {
        void setView(View view);

        void setParameters(int mode, long nodeId);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onStart();

        void handleSetExpireDate(Calendar expireDate);

        /**
         * The activity turns an empty dialog selection into 0 before calling the count, quota and
         * period setters.
         */
        void handleSetLimitCount(int limitCount);

        void handleSetNote(String note);

        void handleSetNotifyCreator(boolean notifyCreator);

        void handleSetShowCreatorName(boolean showCreatorName);

        void handleSetListFiles(boolean listFiles);

        void handleSetMaxQuota(long maxQuota);

        void handleSetFilesExpirePeriod(int filesExpirePeriod);

        void handleClearExpireDate();

        void handleClearPassword();

        void handleShowPasswordActivity();

        /**
         * Each handleShow…Dialog pairs with a show…Dialog method on View that takes the current
         * value to preselect.
         */
        void handleShowExpireDateDialog();

        void handleShowLimitCountDialog();

        void handleShowFilesExpirePeriodDialog();

        void handleShowMaxQuotaDialog();

        void handleShowNoteDialog();

        void handleShowAdvanced();

        /**
         * CreateDownloadShareFragment calls this when its done menu item is chosen.
         */
        void executeCreateDownloadShare();

        void executeCreateUploadShare();
    }
}
