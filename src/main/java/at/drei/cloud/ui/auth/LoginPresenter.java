package at.drei.cloud.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.R;
import at.drei.cloud.service.AuthorizationResponse;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.auth.AuthServiceAdapter;
import at.drei.cloud.service.user.UserAccountServiceAdapter;
import at.drei.cloud.ui.BasePresenter;
import at.drei.cloud.ui.directory.DirectoryActivity;
import at.drei.cloud.util.StringUtils;

/**
 * Drives the login screen: builds the OAuth authorization URL, reads the authorization code from
 * the redirect and exchanges it for tokens, then fetches the user's account, which the main screen
 * reads from its start. It is the service listener only while resumed.
 */
public class LoginPresenter extends BasePresenter implements LoginContract.Presenter,
        AuthServiceAdapter.Listener, UserAccountServiceAdapter.Listener {

    private static final String LOG_TAG = LoginPresenter.class.getSimpleName();

    private static final String STATE_OAUTH_STATE = "oauth_state";

    private static final int OAUTH_STATE_LENGTH = 32;

    private static final String OAUTH_AUTHORIZE_PATH = "oauth/authorize";
    private static final String OAUTH_ERROR_ACCESS_DENIED = "access_denied";

    private LoginContract.View mView;

    private AuthServiceAdapter mAuthService;

    private UserAccountServiceAdapter mUserAccountService;

    /**
     * Random value sent with the authorization request. The redirect must carry it back unchanged.
     */
    private String mOAuthState;

    public LoginPresenter(AppCompatActivity activity) {
        super(activity);
        mAuthService = new AuthServiceAdapter(mApplication);
        mUserAccountService = new UserAccountServiceAdapter(mApplication);
        mOAuthState = StringUtils.generateRandomString(OAUTH_STATE_LENGTH);
    }

    @Override
    public void setView(LoginContract.View view) {
        super.setView(view);
        mView = view;
    }

    @Override
    public void onSaveState(Bundle state) {
        state.putString(STATE_OAUTH_STATE, mOAuthState);
    }

    @Override
    public void onRestoreState(Bundle state) {
        // A recreated screen keeps the state of the authorization page that is already open.
        if (state != null && state.getString(STATE_OAUTH_STATE) != null) {
            mOAuthState = state.getString(STATE_OAUTH_STATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mAuthService.setListener(this);
        mUserAccountService.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAuthService.setListener(null);
        mUserAccountService.setListener(null);
    }

    @Override
    public String getAuthorizationUrl() {
        // Without the decryption key the client id is null. It is then sent empty.
        String clientId = mApplication.getOAuthClientId();

        return Uri.parse(mApplication.getServerUrl()).buildUpon()
                .appendEncodedPath(OAUTH_AUTHORIZE_PATH)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId != null ? clientId : "")
                .appendQueryParameter("redirect_uri",
                        mApplication.getString(R.string.oauth_redirect_scheme))
                .appendQueryParameter("state", mOAuthState)
                .build().toString();
    }

    @Override
    public void executeLogin(String redirectUrl) {
        AuthorizationResponse response = toAuthorizationResponse(redirectUrl);
        mApplication.setAuthorizationResponse(response);

        // A denied authorization, a foreign state or a missing code ends in the error dialog; the
        // code exchange is not tried.
        if (!response.wasSuccessful()) {
            Log.e(LOG_TAG, "OAuth authorization failed: Error " + response.getCode().name() + ".");
            showError(response.getCode());
            return;
        }

        mAuthService.login(response.getOAuthCode());
    }

    private AuthorizationResponse toAuthorizationResponse(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        String error = uri.getQueryParameter("error");
        String state = uri.getQueryParameter("state");
        String code = uri.getQueryParameter("code");

        DreiCloudResponseCode responseCode;
        if (error != null) {
            responseCode = error.equals(OAUTH_ERROR_ACCESS_DENIED)
                    ? DreiCloudResponseCode.OAUTH_AUTHORIZATION_FAILED
                    : DreiCloudResponseCode.OAUTH_UNKNOWN_ERROR;
        } else if (!mOAuthState.equals(state)) {
            responseCode = DreiCloudResponseCode.OAUTH_AUTHORIZATION_INVALID;
        } else if (code == null || code.isEmpty()) {
            responseCode = DreiCloudResponseCode.OAUTH_AUTHORIZATION_CODE_INVALID;
        } else {
            responseCode = DreiCloudResponseCode.SUCCESS;
        }

        return new AuthorizationResponse(responseCode, state, code);
    }

    @Override
    public void onLoginSuccess() {
        mUserAccountService.fetchUserData(true);
    }

    @Override
    public void onFetchUserDataSuccess() {
        startDirectoryActivity();
    }

    @Override
    public void onFetchUserDataError(DreiCloudResponseCode responseCode) {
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
    public void onLoginError(DreiCloudResponseCode responseCode) {
        showError(responseCode);
    }

    @Override
    public void onCheckServerVersionSuccess() {
    }

    @Override
    public void onCheckServerVersionError(DreiCloudResponseCode responseCode) {
    }

    @Override
    public void onLogoutSuccess() {
    }

    @Override
    public void onLogoutError(DreiCloudResponseCode responseCode) {
    }

    @Override
    public void onCheckAuthSuccess() {
    }

    @Override
    public void onCheckAuthError(DreiCloudResponseCode responseCode) {
    }

    private void showError(DreiCloudResponseCode responseCode) {
        mView.showErrorDialog(R.string.title_error, responseCode.getTextResId());
    }

    private void startDirectoryActivity() {
        Intent intent = new Intent(mActivity, DirectoryActivity.class);
        // The start and login screens are cleared, so going back from the directory leaves the
        // app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
