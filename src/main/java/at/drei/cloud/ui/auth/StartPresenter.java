/*
 * Drives the start screen: it decides whether to skip ahead because a token exists, and whether
 * login goes straight to LoginActivity or first through a server version check. That check runs
 * through an AuthServiceAdapter. The adapter reports back to this presenter only between onResume
 * and onPause, when the presenter registers itself as listener and then clears it. setView must be
 * called before any method that touches the view, such as the version check or its callbacks. Auth
 * callbacks not tied to the version check are left empty here.
 */
package at.drei.cloud.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.R;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.auth.AuthServiceAdapter;
import at.drei.cloud.ui.BasePresenter;
import at.drei.cloud.ui.directory.DirectoryActivity;

public class StartPresenter
        extends BasePresenter
        implements StartContract.Presenter,
        AuthServiceAdapter.Listener
{

    private AuthServiceAdapter mAuthService;

    private StartContract.View mView;

    public StartPresenter(AppCompatActivity activity) {
        super(activity);
        // The auth adapter is built from the application object set up by the BasePresenter
        // constructor, so super must run first.
        mAuthService = new AuthServiceAdapter(mApplication);
    }

    @Override
    public void setView(StartContract.View view) {
        mView = view;
    }

    @Override
    public void onCreate() {
        // Automatically open next activity if user already logged in
        if(isLoggedIn()) {
            startDirectoryActivity();
        }
    }

    @Override
    public void onSaveState(Bundle bundle) {

    }

    @Override
    public void onRestoreState(Bundle bundle) {

    }

    @Override
    public void onResume() {
        super.onResume();
        registerServiceListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterServiceListeners();
    }

    private void registerServiceListeners() {
        // While the listener is null, nothing is delivered to this presenter, including
        // version-check results that arrive after onPause.
        mAuthService.setListener(this);
    }

    private void unregisterServiceListeners() {
        mAuthService.setListener(null);
    }

    @Override
    public boolean isStandardServerUrl() {
        return mApplication.isStandardServerUrl();
    }

    @Override
    public void handleLogin() {
        // When the server URL is changeable, the version check is skipped and the login screen
        // opens at once; otherwise the check must succeed first.
        boolean editServerUrl = mApplication.isServerUrlChangeable();
        if (editServerUrl) {
            startLoginActivity();
        } else {
            executeCheckServerVersion();
        }
    }

    @Override
    public void handleOpenRegisterWebPage() {
        openRegisterWebPage();
    }

    @Override
    public void executeCheckServerVersion() {
        // The progress dialog is shown before the request; both the success and error callbacks
        // hide it again.
        mView.showProgressDialog();
        mAuthService.checkServerVersion();
    }

    @Override
    public void executeCancelCheckServerVersion() {
        mAuthService.cancelCheckServerVersion();
    }

    @Override
    public void onCheckAuthSuccess() {

    }

    @Override
    public void onCheckAuthError(DreiCloudResponseCode responseCode) {

    }

    @Override
    public void onCheckServerVersionSuccess() {
        mView.hideProgressDialog();

        startLoginActivity();
    }

    @Override
    public void onCheckServerVersionError(DreiCloudResponseCode responseCode) {
        mView.hideProgressDialog();
        // The error dialog gets the response code's text resource as its message and no format
        // arguments.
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

    private void showError(DreiCloudResponseCode responseCode) {
        mView.showErrorDialog(R.string.title_error, responseCode.getTextResId());
    }

    private boolean isLoggedIn() {
        // A session counts as present whenever token data is stored at all; it is not checked for
        // validity here.
        return mApplication.getTokenData() != null;
    }

    private void startLoginActivity() {
        Intent intent = new Intent(mActivity, LoginActivity.class);
        mActivity.startActivity(intent);
    }

    private void openRegisterWebPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mApplication.getString(R.string.start_register_link_url)));
        mActivity.startActivity(intent);
    }

    private void startDirectoryActivity() {
        Intent intent = new Intent(new Intent(mActivity, DirectoryActivity.class));
        mActivity.startActivity(intent);
        // The start screen is finished, so pressing Back in the directory does not return to it.
        mActivity.finish();
    }

}
