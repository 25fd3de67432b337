package at.drei.cloud.ui.feedback;

import androidx.appcompat.app.AppCompatActivity;

import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.user.UserAccountServiceAdapter;
import at.drei.cloud.ui.BasePresenter;

/**
 * Presenter for Nps screen.
 */
public class NpsPresenter extends BasePresenter implements NpsContract.Presenter, UserAccountServiceAdapter.Listener {

    // The presenter usually sits on top of a service ..
    private UserAccountServiceAdapter mUserAccountService;

    public NpsPresenter(AppCompatActivity activity) {
        super(activity);

        // One service adapter is created per presenter, built on mApplication.
        mUserAccountService = new UserAccountServiceAdapter(mApplication);
    }

    @Override
    public void setView(NpsContract.View view) {
        super.setView(view);
    }

    @Override
    public void onStart() {
        // Nothing to do
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between resume and pause, so service callbacks are not
        // handled while paused.
        registerServiceListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterServiceListeners();
    }

    // ====== Nps feedback stuff ======

    // Register self as listener for callbacks from underlying service
    private void registerServiceListeners() {
        mUserAccountService.setListener(this);
    }

    // Unregister self as listener
    private void unregisterServiceListeners() {
        // Clearing to null detaches this presenter from the service.
        mUserAccountService.setListener(null);
    }

    @Override
    public void executeSkipNpsFeedback() {

        // Tell the service about it
        mUserAccountService.skipNpsFeedback();

        // Finally finish the activity
        mActivity.finish();
    }

    /**
     * The activity finishes right after the call returns. No result from the service is awaited
     * here.
     */
    @Override
    public void executeSendNpsFeedback(int score, String feedback) {

        // Tell the service about it
        mUserAccountService.sendNpsFeedback(score, feedback);

        // Finally finish the activity
        mActivity.finish();
    }

    /**
     * Service callbacks are received but ignored on this screen.
     */
    @Override
    public void onFetchUserDataSuccess() {
    }

    @Override
    public void onFetchUserDataError(DreiCloudResponseCode responseCode) {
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
}
