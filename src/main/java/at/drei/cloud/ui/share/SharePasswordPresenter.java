/*
 * Presenter for the share password screen: it looks up policies and user data through the
 * application object and returns the chosen password to the caller. setParameters must run before
 * getPasswordPoliciesData, which otherwise queries id 0.
 */
package at.drei.cloud.ui.share;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.ui.BasePresenter;

public class SharePasswordPresenter extends BasePresenter implements SharePasswordContract.Presenter {

    private SharePasswordContract.View mView;

    private long mPasswordPoliciesId;

    public SharePasswordPresenter(final AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void setView(final SharePasswordContract.View view) {
        mView = view;
    }

    @Override
    public void setParameters(final long passwordPoliciesId) {
        mPasswordPoliciesId = passwordPoliciesId;
    }

    @Override
    public PasswordPoliciesData getPasswordPoliciesData() {
        return mApplication.getPasswordPoliciesData(mPasswordPoliciesId);
    }

    @Override
    public UserData getUserData() {
        return mApplication.getUserData();
    }

    @Override
    public void handleSetPassword(final String password) {
        // The password goes back under EXTRA_PASSWORD with RESULT_OK before the activity finishes.
        // It may be empty when no password is required.
        Intent data = new Intent();
        data.putExtra(SharePasswordActivity.EXTRA_PASSWORD, password);

        mActivity.setResult(Activity.RESULT_OK, data);
        mActivity.finish();
    }
}
