/*
 * Declares the view and presenter roles of the share password screen. The presenter must receive
 * its policies id through setParameters before policies data is requested, and handleSetPassword
 * delivers the final choice.
 */
package at.drei.cloud.ui.share;

import at.drei.cloud.model.PasswordPoliciesData;
import at.drei.cloud.model.UserData;
import at.drei.cloud.ui.BaseContract;

public interface SharePasswordContract {

    interface View extends BaseContract.View {
    }

    interface Presenter extends BaseContract.Presenter {

        void setView(View view);

        void setParameters(long passwordPoliciesId);

        PasswordPoliciesData getPasswordPoliciesData();

        UserData getUserData();

        void handleSetPassword(String password);

    }

}
