/*
 * Presenter base for screens that need a signed-in session. It builds the auth, server-config and
 * user-account service adapters from the application, and starts a check or fetch on each one
 * every time the screen resumes. Their error callbacks become view messages through showError.
 * Listener registration follows the resume/pause cycle, so results only reach this presenter while
 * the screen is in the foreground. Success, key-pair, version, login and logout callbacks are
 * empty here, for subclasses to override. setView must be called before any error callback
 * arrives, since showError uses the stored view.
 */
package at.drei.cloud.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.auth.AuthServiceAdapter;
import at.drei.cloud.service.server.ServerConfigServiceAdapter;
import at.drei.cloud.service.user.UserAccountServiceAdapter;
import at.drei.cloud.ui.auth.StartActivity;

public abstract class AuthBasePresenter extends BasePresenter implements AuthBaseContract.Presenter,
        AuthServiceAdapter.Listener, ServerConfigServiceAdapter.Listener, UserAccountServiceAdapter.Listener {

    /**
     * The same object is passed to the base class, and is kept here with the narrower type so the
     * auth-specific dialog methods can be called on it.
     */
    private AuthBaseContract.View mView;
    private AuthServiceAdapter mAuthService;
    private ServerConfigServiceAdapter mServerConfigService;
    /**
     * Protected so subclasses can send further user-account requests through the same adapter this
     * presenter registers with.
     */
    protected UserAccountServiceAdapter mUserAccountService;

    public AuthBasePresenter(AppCompatActivity activity) {
        super(activity);

        mAuthService = new AuthServiceAdapter(mApplication);
        mServerConfigService = new ServerConfigServiceAdapter(mApplication);
        mUserAccountService = new UserAccountServiceAdapter(mApplication);
    }

    @Override
    public void onResume() {
        // Listeners are set before the three requests so that any result they report reaches this
        // presenter.
        registerServiceListeners();

        mAuthService.checkAuth(false);
        mServerConfigService.fetchServerConfig(false);
        mUserAccountService.fetchUserData(false);
    }

    @Override
    public void onPause() {
        // Clearing the listeners leaves the adapters with no presenter to call while the screen is
        // paused; the next onResume sets them again and repeats the requests.
        unregisterServiceListeners();
    }

    private void registerServiceListeners() {
        mAuthService.setListener(this);
        mServerConfigService.setListener(this);
        mUserAccountService.setListener(this);
    }

    private void unregisterServiceListeners() {
        mAuthService.setListener(null);
        mServerConfigService.setListener(null);
        mUserAccountService.setListener(null);
    }

    public void setView(AuthBaseContract.View view) {
        super.setView(view);

        mView = view;
    }

    public void executeLogout() {
        // The start screen is opened right after requesting logout, without waiting for
        // onLogoutSuccess or onLogoutError, and this activity is not finished here.
        mAuthService.logout();

        Intent intent = new Intent(mActivity, StartActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void onCheckAuthSuccess() {
    }

    @Override
    public void onCheckAuthError(DreiCloudResponseCode responseCode) {
        showError(responseCode);
    }

    @Override
    public void onFetchServerConfigSuccess() {
    }

    @Override
    public void onFetchServerConfigError(DreiCloudResponseCode responseCode) {
        showError(responseCode);
    }

    @Override
    public void onCheckKeyPairSuccess() {
    }

    @Override
    public void onCheckKeyPairError(DreiCloudResponseCode responseCode) {
    }

    @Override
    public void onGenerateKeyPairSuccess() {
    }

    @Override
    public void onGenerateKeyPairError(DreiCloudResponseCode responseCode) {
    }

    @Override
    public void onCheckServerVersionSuccess() {
    }

    @Override
    public void onCheckServerVersionError(DreiCloudResponseCode responseCode) {
    }

    @Override
    public void onFetchUserDataSuccess() {
    }

    @Override
    public void onFetchUserDataError(DreiCloudResponseCode responseCode) {
        showError(responseCode);
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onLoginError(DreiCloudResponseCode responseCode) {
    }

    @Override
    public void onLogoutSuccess() {
    }

    @Override
    public void onLogoutError(DreiCloudResponseCode responseCode) {
    }

    /**
     * Branches are tried in order and the first match wins, so a code that is both a network and
     * an auth error is shown as a short network message. Example: SERVER_VERSION_NOT_SUPPORTED, if
     * it matches none of the first three checks, gets its own title and passes the branded product
     * name as a format argument to its message. Every other code gets a generic error dialog.
     */
    protected void showError(DreiCloudResponseCode responseCode) {
        if (responseCode.isDatabaseError()) {
            // database errors are not shown here
        } else if (responseCode.isNetworkError()) {
            mView.showError(responseCode.getTextResId());
        } else if (responseCode.isAuthError()) {
            mView.showAuthErrorDialog(R.string.title_error, responseCode.getTextResId());
        } else if (responseCode == DreiCloudResponseCode.SERVER_VERSION_NOT_SUPPORTED) {
            String productName = mBrandingHelper.getProductName();
            mView.showAuthErrorDialog(R.string.title_error_server_version, responseCode.getTextResId(), productName);
        } else {
            mView.showErrorDialog(R.string.title_error, responseCode.getTextResId());
        }
    }
}
