package at.drei.cloud.ui.feedback;

import at.drei.cloud.ui.BaseContract;

/**
 * Contract for Android MVP.
 * Specifies the actions provided the Renderer (View), implemented by the Presenter.
 */
public interface NpsContract {

    /**
     * Implemented by the presenter and called by the fragment. Both execute methods return nothing
     * to the caller.
     */
    public interface Presenter extends BaseContract.Presenter {

        void onStart();

        void setView(View view);

        /**
         * Executes the skip Nps feedback action (silently) in the background.
         */
        void executeSkipNpsFeedback();

        /**
         * Executes the send Nps feedback action (silently) in the background.
         */
        void executeSendNpsFeedback(int score, String feedback);

    }

    /**
     * Adds nothing to BaseContract.View.
     */
    public interface View extends BaseContract.View {
    }
}
