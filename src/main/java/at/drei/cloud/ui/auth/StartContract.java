package at.drei.cloud.ui.auth;

import at.drei.cloud.ui.BaseContract;

/**
 * Contract between the start screen and its presenter.
 */
public interface StartContract {

    interface View extends BaseContract.View {
        void showProgressDialog();

        void hideProgressDialog();
    }


    interface Presenter extends BaseContract.Presenter {

        void setView(View view);

        void onCreate();

        boolean isStandardServerUrl();

        /**
         * Called when the button for login is clicked.
         */
        void handleLogin();

        /**
         * Open registration web page.
         */
        void handleOpenRegisterWebPage();

        /**
         * Checks the server version.
         */
        void executeCheckServerVersion();

        /**
         * Cancels a check started by executeCheckServerVersion. The view calls this when the
         * progress dialog is cancelled.
         */
        void executeCancelCheckServerVersion();
    }

}
