/*
 * Declares the two halves of the shared presenter pairing: the view shows messages given as string
 * resource ids, and the presenter is handed a view, exposes branding, and follows the screen's
 * resume, pause and state-saving lifecycle.
 */
package at.drei.cloud.ui;

import android.os.Bundle;

import at.drei.cloud.BrandingHelper;

public interface BaseContract {
    interface View {

        void showInfo(int messageResId);

        void showInfoDialog(int titleResId, int messageResId);

        void showError(int messageResId, Object... args);

        void showErrorDialog(int titleResId, int messageResId, Object... args);
    }

    interface Presenter {

        void setView(View view);

        BrandingHelper getBrandingHelper();

        void onResume();

        void onPause();

        void onSaveState(Bundle state);

        void onRestoreState(Bundle state);
    }
}
