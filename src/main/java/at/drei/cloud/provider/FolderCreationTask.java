/*
 * Creates a folder under a given parent on the remote service through the application's client,
 * then stores the returned node as a row in the local node table. The task is a Thread: callers
 * start it and read getResultCode once it has finished, since only run writes the result. The
 * result stays UNKNOWN until run ends, then becomes a code derived from the client exception,
 * DATABASE_UNKNOWN_ERROR when the local insert breaks a constraint, or SUCCESS. toNodeData
 * converts the returned node field by field into the row.
 */
package at.drei.cloud.provider;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.FileUtils;

import com.pelladex.instabrand.util.DateUtils;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.model.CreateFolderRequest;
import com.pelladex.sdk.model.Node;

/**
 * Task class for creating folders in PELLADEX.
 */
public class FolderCreationTask extends Thread {

    private static final String LOG_TAG = FolderCreationTask.class.getSimpleName();

    private final DreiCloudApplication mApplication;
    private final NodeDataDao mNodeDao;

    private long mParentNodeId;
    private String mName;

    /**
     * Readers that query before run completes see UNKNOWN.
     */
    private DreiCloudResponseCode mResultCode = DreiCloudResponseCode.UNKNOWN;

    /**
     * Creates a new folder creation task.
     *
     * @param application  Application state instance.
     * @param parentNodeId ID of parent node.
     * @param name         Name of new folder.
     */
    public FolderCreationTask(DreiCloudApplication application, long parentNodeId, String name) {
        mApplication = application;
        DreiCloudDatabase database = mApplication.getDatabase();
        mNodeDao = database.nodeDataDao();
        mParentNodeId = parentNodeId;
        mName = name;
    }

    /**
     * Gets the result code of the task.
     *
     * @return Response code.
     */
    public DreiCloudResponseCode getResultCode() {
        return mResultCode;
    }

    @Override
    public void run() {
        final Node pelladexFolder;

        // Only the client's exception is caught; on failure the code is mapped from it and run
        // returns before any database access.
        try {
            // Obtain PELLADEX client instance
            PelladexClient pelladexClient = mApplication.getPelladexClient();

            // Build create folder request
            CreateFolderRequest request = new CreateFolderRequest.Builder(mParentNodeId, mName).build();

            // Create folder in PELLADEX
            pelladexFolder = pelladexClient.nodes().createFolder(request);

        } catch (PelladexException e) {
            // Log error
            mResultCode = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", mName, mResultCode.getNumber()));
            return;
        }

        // Convert node data
        NodeData nodeData = toNodeData(pelladexFolder, System.currentTimeMillis());

        // If the insert breaks a table constraint, the folder already exists remotely but has no
        // local row, and the task reports DATABASE_UNKNOWN_ERROR.
        try {
            // Insert data to database
            mNodeDao.insert(nodeData);

        } catch (SQLiteConstraintException e) {
            // Log error
            mResultCode = DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR;
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", mName, mResultCode.getNumber()));
            return;
        }

        // Set result success
        mResultCode = DreiCloudResponseCode.SUCCESS;
    }

    /**
     * Converts a PELLADEX node to a node data object.
     *
     * @param node          Node to convert.
     * @param clientVersion Current version to be set on node data.
     * @return Converted node data object.
     */
    private static NodeData toNodeData(Node node, long clientVersion) {
        // The helper returns name at index 0 and extension at index 1, using the node type value
        // together with the raw name.
        String[] nameAndExtension = FileUtils.getNameAndExtension(node.getType().getValue(), node.getName());

        // A null parent id is stored as 0.
        final long parentId = node.getParentId() != null ? node.getParentId() : 0L;
        final NodeData data = new NodeData();

        // Basic data
        data.setId(node.getId());
        data.setType(node.getType().getValue());
        data.setName(nameAndExtension[0]);
        data.setExtension(nameAndExtension[1]);

        // Meta data
        data.setSize(node.getSize());
        // run passes the current time in milliseconds, so the client version records when this row
        // was built.
        data.setClientVersion(clientVersion);
        data.setServerVersion(node.getBranchVersion());
        data.setCountChildren(node.getCntChildren());
        data.setParentId(parentId);
        data.setParentPath(node.getParentPath());
        data.setHash(node.getHash());

        data.setCreatedAt(DateUtils.formatTime(node.getCreatedAt()));
        data.setCreatedBy(node.getCreatedBy().getDisplayName());
        data.setChangedAt(DateUtils.formatTime(node.getUpdatedAt()));
        data.setChangedBy(node.getUpdatedBy().getDisplayName());

        // Advanced data
        data.setClassification(node.getClassification() != null ? node.getClassification().getValue() : null);
        data.setNotes(node.getNotes());
        data.setCountUploadShares(node.getCntUploadShares() != null ? node.getCntUploadShares() : 0);
        data.setCountDownloadShares(node.getCntDownloadShares() != null ? node.getCntDownloadShares() : 0);
        data.setIsEncrypted(node.isEncrypted());
        data.setIsFavorite(node.isFavorite());

        // Node permissions
        data.setManage(node.getPermissions().getManage());
        data.setReadNode(node.getPermissions().getRead());
        data.setCreateNode(node.getPermissions().getCreate());
        data.setChangeNode(node.getPermissions().getChange());
        data.setDeleteNode(node.getPermissions().getDelete());
        data.setManageUlShare(node.getPermissions().getManageUploadShare());
        data.setManageDlShare(node.getPermissions().getManageDownloadShare());
        data.setReadRecycleBin(node.getPermissions().getReadRecycleBin());
        data.setRestoreRecycleBin(node.getPermissions().getRestoreRecycleBin());
        data.setDeleteRecycleBin(node.getPermissions().getDeleteRecycleBin());

        // Node status
        data.setDownloadStatus(0);
        data.setThumbnailStatus(0);
        data.setPreviewStatus(0);

        return data;
    }
}
