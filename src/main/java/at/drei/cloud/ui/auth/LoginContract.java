package at.drei.cloud.ui.auth;

import at.drei.cloud.ui.BaseContract;

/**
 * Contract between the login screen and its presenter.
 */
public interface LoginContract {

    interface View extends BaseContract.View {
    }

    interface Presenter extends BaseContract.Presenter {

        void setView(View view);

        /**
         * Returns the URL of the server's authorization page, carrying this login's state.
         */
        String getAuthorizationUrl();

        /**
         * Called with the redirect URL the authorization page answered with. It carries the
         * authorization code and state, or an error.
         */
        void executeLogin(String redirectUrl);
    }
}
