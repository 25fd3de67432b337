/*
 * Declares the two sides of the folder picker's presenter and view split: PickerActivity
 * implements View and forwards lifecycle calls and user actions to a Presenter. The Presenter in
 * turn drives navigation, the action button, layout and encryption dialogs through View, and
 * exposes node data as LiveData for the folder fragments.
 */
package at.drei.cloud.ui.directory;

import androidx.lifecycle.LiveData;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.ui.AuthBaseContract;

import java.util.List;

public interface PickerContract {


    // ---------------------------------------------------------------------------------------------
    // Presenter
    // ---------------------------------------------------------------------------------------------
    interface Presenter extends AuthBaseContract.Presenter {

        //region View delegation
        void setView(View view);
        //endregion

        void onStart();

        /**
         * PickerActivity calls this from onCreate with intent values: parentNodeId is 0 when
         * absent and nodeIds is an empty array, never null.
         */
        void setParameters(long parentNodeId, long[] nodeIds, boolean checkEncryption);

        /* LiveData */
        LiveData<NodeData> getNode(long nodeId);
        LiveData<List<NodeData>> getChildNodes(long nodeId);

        /* UI Actions */
        void handlePickNode();

        void handleChangeLayout();
        /**
         * Read when the options menu is built, to choose the toggle item's icon and title.
         */
        DreiCloudConstants.LayoutType getLayoutType();

        void handleShowDirectory(long nodeId);
        void handleSetEncryptionPassword();
        /**
         * Used for both the hardware back key and the toolbar home button.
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
        /**
         * Undoes one showDirectoryFragment; the root fragment has no back-stack entry to pop.
         */
        void popFragmentStack();
        void setLayout(DreiCloudConstants.LayoutType layoutType);

        /* Show Dialog */
        void showSetEncryptionPasswordDialog();
        void showEnterEncryptionPasswordDialog();
        
        /* Messages */
        void showFetchNodeError(final long nodeId);
        void showSyncNodesError();
    }
    // ---------------------------------------------------------------------------------------------
 
}
