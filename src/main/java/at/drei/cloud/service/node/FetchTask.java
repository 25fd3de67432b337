/*
 * Keeps the local node table in step with node objects received from the server. Each node is
 * converted into a NodeData row and inserted, updated or deleted through the node DAO, which the
 * constructor takes from the application database and shares with subclasses. New rows start with
 * download, thumbnail and preview statuses of 0. Updated rows keep the statuses of the existing
 * row, so local sync progress survives a refresh. Constraint failures on insert or update are
 * logged and rethrown as FetchException, carrying the requested node id and a database error code.
 */
package at.drei.cloud.service.node;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.util.FileUtils;

import com.pelladex.instabrand.util.DateUtils;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fetch task.
 */
public abstract class FetchTask {

    /**
     * Resolves to "FetchTask" and tags every log line written by these helpers.
     */
    private final static String LOG_TAG = FetchTask.class.getSimpleName();

    // Application
    protected DreiCloudApplication mApplication;

    // Data access object
    protected NodeDataDao mNodeDao;

    //************************************
    // Public methods
    //************************************

    public FetchTask(DreiCloudApplication application){
        // The DAO is taken once here and reused by every helper, so the application must already
        // supply its database when a task is constructed.
        mApplication = application;
        mNodeDao = application.getDatabase().nodeDataDao();
    }

    //************************************
    // Protected methods
    //************************************

    /**
     * Inserts a new node. Missing local fields are set to default values.
     */
    protected NodeData insertNode(long nodeId, Node node) throws FetchException{
        // This timestamp becomes the client version stored on the row.
        long currentTime = System.currentTimeMillis();
        // A brand new row has no local sync progress, so all three statuses start at 0.
        NodeData n = toNodeData(node, currentTime, 0, 0, 0);
        try{
            mNodeDao.insert(n);
        }catch(SQLiteConstraintException e){
            // nodeId is used only for this log line and the exception; the stored row takes its id
            // from node.getId().
            Log.e(LOG_TAG, String.format("Database insert failed at node sync of node '%d'!",
                    nodeId));
            throw new FetchException(
                    nodeId,
                    DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
        }
        // Returns the same object that was written, so callers see exactly what is stored.
        return n;
    }

    /**
     * Updates a node. Missing local fields are set to existing values.
     */
    protected NodeData updateNode(long nodeId, Node node) throws FetchException{
        // The existing row is looked up by nodeId, so the statuses carried over below belong to
        // that id, while the written row takes its id from node.
        NodeData n = mNodeDao.getNode(nodeId);
        long currentTime = System.currentTimeMillis();
        try{
            if(n == null){
                // With no stored row, the update falls back to an insert with zero statuses, so
                // this method works as an upsert.
                n = toNodeData(node, currentTime, 0, 0, 0);
                mNodeDao.insert(n);
            }else{
                // An existing row keeps its download, thumbnail and preview statuses; every
                // server-side field is overwritten.
                n = toNodeData(node, currentTime, n.getDownloadStatus(), n.getThumbnailStatus(), n.getPreviewStatus());
                mNodeDao.update(n);
            }
        }catch(SQLiteConstraintException e){
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    nodeId));
            throw new FetchException(
                    nodeId,
                    DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
        }
        return n;
    }

    /**
     * Updates an existing list of nodes.
     */
    protected List<NodeData> updateNodes(long nodeId, List<Node> nodes) throws FetchException{

        // Get nodes for update
        List<NodeData> currentNodes = mNodeDao.getChildNodes(nodeId);

        // Delete unreadable nodes
        List<Long> deleteNodes = new ArrayList<>();
        // A stored child of nodeId is deleted when the server list lacks its id, or has it but
        // unreadable. Rooms count as readable whatever their read flag says. Example: stored
        // children 5, 6 and 7, server list 5 (readable) and 6 (not a room, no read) gives
        // deletions 6 and 7.
        for(NodeData n : currentNodes){
            boolean isReadable = false;
            for(Node node : nodes){
                if(Objects.equals(node.getId(), n.getId())){
                    isReadable = (node.getType() == NodeType.ROOM)
                            || node.getPermissions().getRead();
                    // The first server entry with a matching id decides; later duplicates are not
                    // looked at.
                    break;
                }
            }
            if(!isReadable){
                deleteNodes.add(n.getId());
            }
        }
        // Deletion happens before any insert or update and outside the try block, so a constraint
        // failure here is not turned into a FetchException.
        mNodeDao.delete(deleteNodes);

        // Insert and update nodes
        List<NodeData> newNodes = new ArrayList<>();
        // Every row written in this batch shares one client version timestamp.
        long currentTime = System.currentTimeMillis();
        try{
            for(Node node : nodes){
                // Unreadable nodes are not stored, matching the deletion pass above.
                if(node.getType() != NodeType.ROOM && !node.getPermissions().getRead()){
                    continue;
                }
                // Matches against the snapshot taken before deletion; unreadable ids were skipped
                // above, so no just-deleted row is updated here.
                NodeData n = findNode(currentNodes, node.getId());
                if(n == null){
                    n = toNodeData(node, currentTime, 0, 0, 0);
                    mNodeDao.insert(n);
                }else{
                    n = toNodeData(node, currentTime, n.getDownloadStatus(), n.getThumbnailStatus(), n.getPreviewStatus());
                    mNodeDao.update(n);
                }
                // The returned list holds only stored, readable children, in the order the server
                // sent them.
                newNodes.add(n);
            }
        }catch(SQLiteConstraintException e){
            // Rows written before the failing one stay written, as do the deletions; this method
            // does not roll them back.
            Log.e(LOG_TAG, String.format("Database insert/update failed at node sync of node '%d'!",
                    nodeId), e);
            throw new FetchException(
                    nodeId,
                    DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
        }

        return newNodes;
    }

    /**
     * Deletes a node. The root node (id 0) is never deleted.
     */
    protected void deleteNode(long nodeId){
        // Id 0 is the root row; toNodeData also maps a missing parent id to 0, so top-level nodes
        // hang under it.
        if(nodeId != 0L){
            mNodeDao.delete(nodeId);
        }
    }

    //************************************
    // Utility methods
    //************************************

    private static NodeData findNode(List<NodeData> nodes, long id){
        // Linear scan comparing ids as long values; returns null when nothing matches.
        for(NodeData n : nodes){
            if(n.getId() == id){
                return n;
            }
        }
        return null;
    }

    /**
     * Builds a fresh row without touching the database. clientVersion is the caller's timestamp,
     * and the three statuses come from the caller.
     */
    private static NodeData toNodeData(Node node, long clientVersion, int downloadStatus, int thumbnailStatus, int previewStatus){

        // Convert name
        String[] extractedFileName = FileUtils.getNameAndExtension(
                node.getType().getValue(), node.getName());
        // FileUtils splits the name by node type: element 0 is the base name and element 1 the
        // extension.
        String name = extractedFileName[0];
        String extension = extractedFileName[1];

        // Check parent id
        long parentId = (node.getParentId() != null)? node.getParentId() : 0L;
        NodeData n = new NodeData();

        // general
        n.setId(node.getId());
        n.setType(node.getType().getValue());
        n.setName(name);
        n.setExtension(extension);
        n.setSize(node.getSize());
        n.setClientVersion(clientVersion);
        n.setServerVersion(node.getBranchVersion());
        n.setCountChildren(node.getCntChildren());
        // A node without a parent id gets 0, the root id.
        n.setParentId(parentId);
        n.setParentPath(node.getParentPath());
        n.setHash(node.getHash());

        // metadata
        n.setCreatedAt(DateUtils.formatTime(node.getCreatedAt()));
        // Expects created-by and updated-by users, and permissions further down, to be present on
        // the node.
        n.setCreatedBy(node.getCreatedBy().getDisplayName());
        n.setChangedAt(DateUtils.formatTime(node.getUpdatedAt()));
        n.setChangedBy(node.getUpdatedBy().getDisplayName());
        // A missing classification stays null, while missing share counts become 0.
        n.setClassification((node.getClassification() != null)
                ? Integer.valueOf(node.getClassification().getValue()) : null);
        n.setNotes(node.getNotes());
        n.setCountUploadShares((node.getCntUploadShares() != null)
                ? node.getCntUploadShares() : 0);
        n.setCountDownloadShares((node.getCntDownloadShares() != null)
                ? node.getCntDownloadShares() : 0);

        // other
        n.setIsEncrypted(node.isEncrypted());
        n.setIsFavorite(node.isFavorite());

        // permissions
        n.setManage(node.getPermissions().getManage());
        // The read flag stored here is what NodeFetchService checks before recursing into a room.
        n.setReadNode(node.getPermissions().getRead());
        n.setCreateNode(node.getPermissions().getCreate());
        n.setChangeNode(node.getPermissions().getChange());
        n.setDeleteNode(node.getPermissions().getDelete());
        n.setManageUlShare(node.getPermissions().getManageUploadShare());
        n.setManageDlShare(node.getPermissions().getManageDownloadShare());
        n.setReadRecycleBin(node.getPermissions().getReadRecycleBin());
        n.setRestoreRecycleBin(node.getPermissions().getRestoreRecycleBin());
        n.setDeleteRecycleBin(node.getPermissions().getDeleteRecycleBin());

        // sync status
        n.setDownloadStatus(downloadStatus);
        // Zeros for new rows, previous values for updated ones, as chosen by the callers above.
        n.setThumbnailStatus(thumbnailStatus);
        n.setPreviewStatus(previewStatus);

        return n;
    }
}
