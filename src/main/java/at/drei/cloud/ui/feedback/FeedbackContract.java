package at.drei.cloud.ui.feedback;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.ui.BaseContract;

/**
 * This is the contract between the MVP {@link View} and the MVP {@link Presenter}
 * of the feedback form.
 */
public interface FeedbackContract {

    /**
     * The View interface belonging to the Feedback feature.
     */
    interface View extends BaseContract.View {
    }

    /**
     * The Presenter interface belonging to the Feedback feature.
     */
    interface Presenter extends BaseContract.Presenter {
        /**
         * Called when the view is started.
         */
        void onStart();

        /**
         *
         * @param view passed to presenter, assigned by the view in onCreate(Bundle)
         */
        void setView(View view);

        /**
         * Sends the feedback through the UserAccountServiceAdapter.
         */
        void executeSendFeedback(DreiCloudConstants.FeedbackType feedbackType, String feedbackText);
    }
}
