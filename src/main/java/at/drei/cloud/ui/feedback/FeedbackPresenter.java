package at.drei.cloud.ui.feedback;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.user.UserAccountServiceAdapter;
import at.drei.cloud.ui.BasePresenter;

/**
 * MVP Presenter for FeedbackPage.
 */

public class FeedbackPresenter extends BasePresenter implements FeedbackContract.Presenter,
        UserAccountServiceAdapter.Listener {

    // The back-end service adapter used to send the feedback
    private UserAccountServiceAdapter mUserAccountService;

    /**
     * To initialize the presenter class
     */
    public FeedbackPresenter(AppCompatActivity activity) {
        super(activity);
        mUserAccountService = new UserAccountServiceAdapter(mApplication);
    }

    /**
     * Receives value of view passed from view.
     * @param view passed to presenter
     */
    @Override
    public void setView(FeedbackContract.View view) {
        super.setView(view);
    }

    /**
     * Called upon OnResume of the view. Registers listener funtionality.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The service listener is set only between onResume and onPause, and onPause clears it
        // again.
        registerServiceListeners();
    }

    /**
     * Called onPause to disconnect listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterServiceListeners();
    }

    /**
     * Register this presenter as the service listener.
     */
    private void registerServiceListeners () {
        mUserAccountService.setListener(this);
    }


    /**
     * Unset listener.
     */
    private void unregisterServiceListeners () {
        mUserAccountService.setListener(null);
    }

    @Override
    public void executeSendFeedback(DreiCloudConstants.FeedbackType feedbackType, String feedbackText) {
        // The activity finishes right after the request is issued, without waiting for a result.
        mUserAccountService.sendFeedback(feedbackType, feedbackText);
        mActivity.finish();
    }

    @Override
    public void onStart() {

    }

    /**
     * These callbacks are required by UserAccountServiceAdapter.Listener. None of them applies to
     * feedback, so all are left empty.
     */
    @Override
    public void onCheckKeyPairSuccess() {

    }

    @Override
    public void onCheckKeyPairError(DreiCloudResponseCode responseCode) {

    }

    @Override
    public void onFetchUserDataSuccess() {

    }

    @Override
    public void onFetchUserDataError(DreiCloudResponseCode responseCode) {

    }

    @Override
    public void onGenerateKeyPairSuccess() {

    }

    @Override
    public void onGenerateKeyPairError(DreiCloudResponseCode responseCode) {

    }
}
