package at.drei.cloud.ui.directory;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.ui.AuthBaseContract;

import java.util.ArrayList;
import java.util.List;

/**
 * MVP contract for the share target: files shared from another app are uploaded into a directory
 * picked here. The presenter owns all state, and the view only renders and forwards user actions.
 */
public interface ShareContract {


    // ---------------------------------------------------------------------------------------------
    // Presenter
    // ---------------------------------------------------------------------------------------------
    interface Presenter extends AuthBaseContract.Presenter {

        //region View delegation
        void setView(View view);
        //endregion

        void onRestart();

        void onStart();

        /**
         * The Uris of the share intent; the activity passes an empty list, never null, when the
         * intent holds none.
         */
        void setParameters(ArrayList<Uri> sourceUris);
        /**
         * Like setParameters, for a share intent delivered to a running activity. The new Uris
         * are checked again on the next start.
         */
        void setNewParameters(ArrayList<Uri> sourceUris);

        /* LiveData */
        LiveData<NodeData> getNode(long nodeId);
        LiveData<List<NodeData>> getChildNodes(long nodeId);

        /* UI Actions */
        void handlePickNode();

        void handleChangeLayout();
        DreiCloudConstants.LayoutType getLayoutType();

        void handleShowDirectory(long nodeId);
        void handleSetEncryptionPassword();
        /**
         * Called for both the hardware back key and the toolbar Up button.
         */
        void handleBackNavigation();

        void handleRetrySyncNodes();
        void handleRetryFetchNode(long nodeId);
    }
    // ---------------------------------------------------------------------------------------------


    // ---------------------------------------------------------------------------------------------
    // View
    // ---------------------------------------------------------------------------------------------
    interface View extends AuthBaseContract.View {

        /* UI Actions */
        void showToolbarBackButton();
        void showToolbarCloseButton();
        void setFabEnabled(boolean enabled);
        void showRootDirectoryFragment();
        void showDirectoryFragment(long nodeId);
        void popFragmentStack();
        void setLayout(DreiCloudConstants.LayoutType layoutType);

        /* Show Dialog */
        void showSetEncryptionPasswordDialog();
        void showEnterEncryptionPasswordDialog();
        /**
         * Shows an error about the shared data; the screen closes when it is dismissed.
         */
        void showShareErrorDialog(int titleResId, int messageResId);

        /* Messages */
        void showFetchNodeError(final long nodeId);
        void showSyncNodesError();
    }
    // ---------------------------------------------------------------------------------------------

}
