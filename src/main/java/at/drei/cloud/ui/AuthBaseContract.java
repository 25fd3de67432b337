package at.drei.cloud.ui;

/**
 * Contract shared by the screens that need a logged-in user.
 */
public interface AuthBaseContract {

    interface View extends BaseContract.View {

        /**
         * Shows an error dialog whose confirmation logs the user out. Any varargs are format
         * arguments for the message string.
         */
        void showAuthErrorDialog(int titleResId, int messageResId, Object... args);
    }

    interface Presenter extends BaseContract.Presenter {

        void executeLogout();
    }
}
