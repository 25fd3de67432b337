/*
 * Holds what every presenter needs: the hosting activity, the application and its branding helper,
 * all read once in the constructor. It also gives empty defaults for the lifecycle and state
 * hooks, so subclasses only override those they use.
 */
package at.drei.cloud.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.BrandingHelper;
import at.drei.cloud.DreiCloudApplication;

public abstract class BasePresenter implements BaseContract.Presenter {
    private   BaseContract.View   mView;
    protected AppCompatActivity   mActivity;
    protected DreiCloudApplication  mApplication;
    protected BrandingHelper        mBrandingHelper;

    public BasePresenter(AppCompatActivity activity) {
        mActivity = activity;

        // The cast requires the activity's application object to be the app's own application
        // class.
        mApplication = (DreiCloudApplication) mActivity.getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public void setView(BaseContract.View view) {
        mView = view;
    }

    @Override
    public BrandingHelper getBrandingHelper() {
        return mBrandingHelper;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onSaveState(Bundle state) {

    }

    @Override
    public void onRestoreState(Bundle state) {

    }
}
