/*
 * Model-view-presenter contract for the directory screen. View lists what the presenter can ask
 * the screen to display, and Presenter lists what the screen reports to it. Presenter gets its
 * View through setView and receives lifecycle events, activity results and permission results
 * forwarded from the screen. Node data flows back to the screen as LiveData from the getter and
 * search methods. Handle methods take user requests, and execute methods carry out an action,
 * several of them with a name typed into a dialog.
 */
package at.drei.cloud.ui.directory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.ui.AuthBaseContract;

import java.util.List;

public interface DirectoryContract {

    /**
     * Display-only operations whose arguments are node ids, node data or flags; none returns a
     * value.
     */
    interface View extends AuthBaseContract.View {

        void showDirectoryFragment(long nodeId);
        void showRootDirectoryFragment();
        void showFavoritesFragment();
        void showSearchFragment(long parentId);
        void popFragmentStack();

        void updateUserInfo(String username, String email);

        void setFabVisible(boolean visible);
        void showCreateBottomSheet(boolean showCreateRoom);
        void showMoreBottomSheet(NodeData node);

        void showSyncNodesError();
        void setRefreshing(boolean enabled);

        /**
         * Gets whether offline nodes exist and two further int values.
         */
        void showLogoutDialog(boolean containsOfflineNodes, int container, int i);

        void updateMoreBottomSheet(NodeData node);

        void showFetchNodeError(long id);

        void setSort(DreiCloudConstants.SortMethod sort);

        void setFilter(DreiCloudConstants.FileFilter filter);

        void setLayout(DreiCloudConstants.LayoutType layoutType);

        void showSetEncryptionPasswordDialog();

        void showWrongServerDialog();

        void refreshBranding();

        void hideEncryptionSetupInfo();

        void showEncryptionSetupInfoSetPassword();

        void showEncryptionSetupInfoEnterPassword();

        void showUploadInfo(boolean show);

        void showDownloadInfo();

        void showEnterEncryptionPasswordDialog();

        void showFetchPathError(String path);

        void showCreateRoomDialog();

        void showCreateFolderDialog();

        void showEditFileDialog(NodeData node);

        void showEditFolderDialog(NodeData node);

        void showEditRoomDialog(NodeData node);

        void showDeleteNodesDialog();

        void showNodeInfoDialog(NodeData node);

        void showDownloadDialog();

        void showToolbarCloseButton();

        void showToolbarBackButton();

        void showToolbarDrawerButton();

        void clearSelection();

        /**
         * Takes a downloaded byte count and a speed value.
         */
        void updateDownloadDialog(long bytesDownloaded, long speedKbsDownloaded);

        void finishDownloadDialog();

        void hideDownloadDialog();

        void showToolbar();
    }

    interface Presenter extends AuthBaseContract.Presenter {

        void setView(View view);

        /**
         * setParameters is marked non-null, while setNewParameters carries no nullness annotation.
         */
        void setParameters(@NonNull Uri data);
        void setNewParameters(Uri uri);

        void onCreate();
        void onStart();
        void onRestart();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onRequestPermissionResult(int requestCode, int[] grantResults);

        boolean hasUserAvatar();
        Bitmap getUserAvatarImage();

        /**
         * LiveData results push later changes to observers rather than returning a single
         * snapshot.
         */
        LiveData<NodeData> getNode(long nodeId);
        LiveData<List<NodeData>> getChildNodes(long nodeId);
        LiveData<List<NodeData>> getFavoriteNodes();
        /**
         * Search is scoped by a node id and narrowed by a query and a file type string.
         */
        LiveData<List<NodeData>> searchNodes(long nodeId, String query, String fileType);

        DreiCloudConstants.SortMethod getSortMethod();
        DreiCloudConstants.FileFilter getFileFilter();
        DreiCloudConstants.LayoutType getLayoutType();
        int getNavigationDepth();

        void handleShowRootDirectory();
        void handleShowDirectory(long id);
        void handleBackNavigation();
        void handleShowFavorites();
        void handleShowSearch(long id);
        void handleRefresh();
        void handleSetSort(DreiCloudConstants.SortMethod sort);
        void handleSetFilter(DreiCloudConstants.FileFilter filter);
        void handleChangeLayout();
        void handleRetrySyncNodes();
        void handleRetryFetchNode(long id);

        void handleSetEncryptionPassword();

        void handleRetryFetchPath(String path);

        void handleCreate();

        /**
         * handleMore receives a node id, but many later methods take none, such as
         * handleShowNodeInfo, executeMarkFavoriteNode and the execute edit methods. The node they
         * act on is therefore not passed in those calls.
         */
        void handleMore(long id);

        void handleOpenFile(long id);

        void executeMarkFavoriteNode(boolean favorite);

        void handleShowNodeInfo();

        void handleTakePhoto();
        void handleUploadFile();
        void handleUploadPhoto();
        void handleUploadVideo();

        void handleCreateRoom();
        void executeCreateRoom(String name);

        void handleCreateFolder();
        void executeCreateFolder(String name);

        void handleOpenWithNode();

        void handleCreateUploadShare();
        void handleCreateDownloadShare();

        void executeEditRoom(String name);
        void executeRenameFolder(String name);
        void executeEditFile(String name);

        /**
         * The no-argument copy, move and delete methods take no node, while their plural forms
         * take an array of node ids.
         */
        void handleSaveToNode();
        void handleCopyNode();
        void handleCopyNodes(long[] nodeIds);
        void handleMoveNode();
        void handleMoveNodes(long[] nodeIds);
        void handleDeleteNode();
        void handleDeleteNodes(long[] nodeIds);

        /**
         * Takes no ids; the nodes to delete are not part of this call.
         */
        void executeDeleteNodes();

        void executeOpenDownload();
        void executeCancelDownload();

        void handleEditNode();

        void handleShowSettings();
        void handleLogout();

        /**
         * Redeclares executeLogout from AuthBaseContract.Presenter.
         */
        @Override
        void executeLogout();

        // Left Drawer Actions aka Feedback, Support, ...
        void handleShowFeedback();
        void handleShowSupport();
    }
}
