/*
 * Shared base for room sync tasks, which fetches nodes and their children from the Pelladex server
 * and mirrors them into the local node table. Subclasses call syncNode and syncChildNodes, and
 * each of these queries the server and then inserts or updates rows, or deletes the local row when
 * the server reports the node as not found. Child lists are read in pages of NODES_PAGE_SIZE, and
 * stale or unreadable children are removed. On update, the local download, thumbnail and preview
 * statuses of existing rows are carried over. Interrupted network I/O surfaces as
 * InterruptedException, and other server errors and database constraint errors surface as
 * NodeSyncException.
 */
package at.drei.cloud.service.node;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.RoomData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.StringUtils;

import com.pelladex.instabrand.util.DateUtils;
import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.filter.GetNodesFilters;
import com.pelladex.sdk.filter.NodeTypeFilter;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeList;
import com.pelladex.sdk.model.NodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public abstract class SyncTask {

    // Log tag
    protected static final String LOG_TAG = SyncTask.class.getSimpleName();



    // Page size
    protected static final int NODES_PAGE_SIZE = 250;



    // App instance
    protected DreiCloudApplication mApplication;

    // DAOs
    protected NodeDataDao mNodeDao;

    // Thread reference
    protected Thread mThread;



    /**
     * The task has to be built on the thread that later runs sync, because the paging loops poll
     * the interrupt flag of this stored thread.
     */
    public SyncTask(DreiCloudApplication application) {
        // Store application reference
        mApplication = application;

        // Create DAOs
        mNodeDao = mApplication.getDatabase().nodeDataDao();

        // Save current thread
        mThread = Thread.currentThread();
    }



    /**
     * Implementations throw InterruptedException on interruption and NodeSyncException on server
     * or database failure.
     */
    public abstract void sync(RoomData roomData, long clientVersion) throws InterruptedException, NodeSyncException;



    /**
     * Returns the row that was written, or null when the server no longer has the node, in which
     * case its local row is deleted.
     */
    protected NodeData syncNode(long nodeId) throws InterruptedException, NodeSyncException {
        NodeData nodeData = null;

        // Determine node
        Node node = getNode(nodeId);

        // Update node data
        if (node != null) {
            nodeData = updateNode(node);             // Update -> node exists on server

        } else {
            deleteNode(nodeId);                     // Delete -> node doesn't exist on server anymore

        }

        return nodeData;
    }



    /**
     * Returns rows for the readable children, or null when the parent is missing on the server, in
     * which case only the parent's own row is deleted here.
     */
    protected List<NodeData> syncChildNodes(long nodeId) throws InterruptedException, NodeSyncException {
        List<NodeData> nodeDataList = null;

        // Determine children of node
        List<Node> nodeList = getChildNodes(nodeId);

        // Update node data
        if (nodeList != null) {
            nodeDataList = updateNodes(nodeId, nodeList);    // Update -> node exists on server
        } else {
            deleteNode(nodeId);                             // Delete -> node doesn't exist on server anymore
        }

        return nodeDataList;
    }



    /**
     * Returns null only when the server answers SERVER_NODE_NOT_FOUND, and every other server
     * error is thrown.
     */
    private Node getNode(long nodeId) throws InterruptedException, NodeSyncException {
        Node node = null;

        // Query node details
        try {
            node = mApplication.getPelladexClient().nodes().getNode(nodeId);

        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // Swallowing not-found leaves node null, which syncNode treats as a deletion.
            if (code != DreiCloudResponseCode.SERVER_NODE_NOT_FOUND) {
                Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));
                throw new NodeSyncException(nodeId, code);
            }
        }

        return  node;
    }



    private List<Node> getChildNodes(long nodeId) throws InterruptedException, NodeSyncException {
        List<Node> childNodes = null;

        // childNodes stays null until a page with items arrives, so a not-found on the first
        // request yields null and makes syncChildNodes delete the node.
        int offset = 0;
        int limit = NODES_PAGE_SIZE;

        NodeList childList = null;
        do {
            // Fetch children
            childList = fetchChildNodes(nodeId, offset, limit);

            // Check for interruption
            if (mThread.isInterrupted()) {
                // The interrupt is checked after every page, so a long child list can be abandoned
                // between requests.
                throw new InterruptedException();
            }

            // Collect children
            if (childList != null && childList.getItems() != null) {
                if (childNodes == null) {
                    childNodes = new ArrayList<Node>();
                }
                childNodes.addAll(childList.getItems());
                // Example: with a total of 520, pages start at offsets 0, 250 and 500, and the
                // third page returns 20, which brings offset to 520 and ends the loop.
                offset += childList.getItems().size();
            }
        } while (childList != null && offset < childList.getTotal());

        return childNodes;
    }



    /**
     * Returns null for not-found, which ends the paging loop in getChildNodes.
     */
    private NodeList fetchChildNodes(long nodeId, int offset, int limit) throws InterruptedException, NodeSyncException {
        // Query children of node
        NodeList childList = null;
        try {
            PelladexClient pelladexClient = mApplication.getPelladexClient();
            GetNodesFilters filters = new GetNodesFilters();
            // Only folders and files are listed as children.
            filters.addNodeTypeFilter(new NodeTypeFilter.Builder().eq(NodeType.FOLDER).or().eq(NodeType.FILE).build());
            childList = pelladexClient.nodes().getNodes(nodeId, filters, offset, limit);

        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // A missing node is not an error
            if (code != DreiCloudResponseCode.SERVER_NODE_NOT_FOUND) {
                Log.e(LOG_TAG, String.format("Sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));
                throw new NodeSyncException(nodeId, code);
            }
        }

        return childList;
    }



    /**
     * The existing row is read first, so that the choice between insert and update and the
     * carried-over statuses both match it.
     */
    private NodeData updateNode(Node node) throws NodeSyncException {
        NodeData nodeData = null;

        // Check for node in DB
        NodeData dbNodeData = mNodeDao.getNode(node.getId());

        // Update database
        long currentTime = System.currentTimeMillis();
        try {
            if (dbNodeData == null) {
                // The current time becomes the row's client version, and a new row starts with
                // download, thumbnail and preview status 0.
                nodeData = toNodeData(node, currentTime, 0, 0, 0);                            // Insert -> node doesn't exist
                mNodeDao.insert(nodeData);
            } else {
                nodeData = toNodeData(node, currentTime, dbNodeData.getDownloadStatus(), dbNodeData.getThumbnailStatus(),
                        dbNodeData.getPreviewStatus());                                         // Update -> node exists
                mNodeDao.update(nodeData);
            }
        } catch (SQLiteConstraintException e) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of node '%d'!", node.getId()), e);
            // Constraint failures become NodeSyncException with DATABASE_UNKNOWN_ERROR, so callers
            // handle them like server errors.
            throw new NodeSyncException(node.getId(), DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
        }

        return  nodeData;
    }



    /**
     * Works in two passes over the stored children of nodeId: first it deletes rows that are
     * absent from the server list or no longer readable, then it inserts or updates each readable
     * server child.
     */
    private List<NodeData> updateNodes(long nodeId, List<Node> nodeList) throws NodeSyncException {
        List<NodeData> nodeDataList = new ArrayList<NodeData>();

        // Query node data from database
        List<NodeData> dbNodeData = mNodeDao.getChildFoldersOrFiles(nodeId);

        // Delete children missing on server or not readable
        List<Long> childNodeIdsToDelete = new ArrayList<Long>();
        for (NodeData childNode : dbNodeData) {
            boolean childExistsOnServer = false;
            for (Node node : nodeList) {
                if (Objects.equals(node.getId(), childNode.getId())) {
                    // A server child counts as existing only if it is a room or has read
                    // permission. Example: stored children 5 and 6, with the server listing 5 as
                    // unreadable plus a new 7, delete both 5 and 6, and only 7 is inserted.
                    childExistsOnServer = node.getType() == NodeType.ROOM || node.getPermissions().getRead();
                    break;
                }
            }
            if (!childExistsOnServer) {
                childNodeIdsToDelete.add(childNode.getId());
            }
        }
        // The batch delete runs once, even when the list is empty.
        mNodeDao.delete(childNodeIdsToDelete);


        // Update database
        long currentTime = System.currentTimeMillis();

        try {
            for (Node node : nodeList) {
                // Skip children that are not readable (rooms are kept)
                if (node.getType() != NodeType.ROOM && !node.getPermissions().getRead()) {
                    // This uses the same rule as the first pass, so an unreadable child is neither
                    // kept nor recreated.
                    continue;
                }

                // Check for node in DB
                NodeData dbNode = findNode(dbNodeData, node.getId());

                NodeData nodeData = null;
                // dbNodeData was read before the deletes, but any entry found here passed the
                // first pass as readable and so still exists.
                if (dbNode == null) {
                    nodeData = toNodeData(node, currentTime, 0, 0, 0);                        // Insert -> node doesn't exist
                    mNodeDao.insert(nodeData);
                } else {
                    nodeData = toNodeData(node, currentTime, dbNode.getDownloadStatus(), dbNode.getThumbnailStatus(),
                            dbNode.getPreviewStatus());                                         // Update -> node exists
                    mNodeDao.update(nodeData);
                }

                // Only rows written in this call are returned, and SyncFullTask walks these for
                // folders.
                nodeDataList.add(nodeData);
            }
        } catch (SQLiteConstraintException e) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of node '%d'!", nodeId), e);
            throw new NodeSyncException(nodeId, DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
        }

        return  nodeDataList;
    }



    /**
     * Sorts in place by the count of '/' in the parent path, fewest first; for example, "/a/" with
     * 2 sorts before "/a/b/" with 3.
     */
    protected void sortNodesByLevel(List<Node> nodeList) {
        // Sort by level of parent node
        Collections.sort(nodeList, new Comparator<Node>() {
            @Override
            public int compare(Node firstNode, Node secondNode) {
                // Determine level of parent node
                int firstCount = StringUtils.count(firstNode.getParentPath(), '/');
                int secondCount = StringUtils.count(secondNode.getParentPath(), '/');
                if (firstCount == secondCount) {
                    // Equal depths compare as 0, and Collections.sort is stable, so nodes at the
                    // same depth keep the server's order.
                    return 0;
                }
                return firstCount < secondCount ? -1 : 1;
            }
        });
    }



    private void deleteNode(long nodeId) {
        // ID 0 is never deleted, because toNodeData stores 0 as the parent ID when the server
        // sends none.
        if (nodeId != 0) {
            mNodeDao.delete(nodeId);
        }
    }



    /**
     * Linear scan by ID that returns the first match, or null when the ID is absent.
     */
    private static NodeData findNode(List<NodeData> dbNodeDataList, long nodeId) {
        NodeData nodeData = null;
        for (NodeData dbNodeData : dbNodeDataList) {
            if (dbNodeData.getId() == nodeId) {
                nodeData = dbNodeData;
                break;
            }
        }
        return nodeData;
    }



    /**
     * clientVersion receives the sync time in milliseconds from updateNode and updateNodes.
     */
    private static NodeData toNodeData(Node node, long clientVersion, int downloadStatus, int thumbnailStatus,
                                       int previewStatus) {
        NodeData nodeData;

        // Get file name and extension
        String[] nameAndExt = FileUtils.getNameAndExtension(node.getType().getValue(), node.getName());

        // Determine parent ID
        long parentId = 0;
        // A null parent ID from the server is stored as 0.
        if (node.getParentId() != null) {
            parentId = node.getParentId();
        }

        // Populate node data
        nodeData = new NodeData();
        nodeData.setId(node.getId());
        nodeData.setType(node.getType().getValue());
        nodeData.setName(nameAndExt[0]);
        nodeData.setExtension(nameAndExt[1]);
        nodeData.setSize(node.getSize());
        nodeData.setClientVersion(clientVersion);
        nodeData.setServerVersion(node.getBranchVersion());
        nodeData.setCountChildren(node.getCntChildren());
        nodeData.setParentId(parentId);
        nodeData.setParentPath(node.getParentPath());
        nodeData.setHash(node.getHash());
        nodeData.setCreatedAt(DateUtils.formatTime(node.getCreatedAt()));
        nodeData.setCreatedBy(node.getCreatedBy().getDisplayName());
        nodeData.setChangedAt(DateUtils.formatTime(node.getUpdatedAt()));
        nodeData.setChangedBy(node.getUpdatedBy().getDisplayName());
        // A missing classification is stored as null, and missing share counts are stored as 0.
        nodeData.setClassification(node.getClassification() != null ? node.getClassification().getValue() : null);
        nodeData.setNotes(node.getNotes());
        nodeData.setCountUploadShares(node.getCntUploadShares() != null ? node.getCntUploadShares() : 0);
        nodeData.setCountDownloadShares(node.getCntDownloadShares() != null ? node.getCntDownloadShares() : 0);
        nodeData.setIsEncrypted(node.isEncrypted());
        nodeData.setIsFavorite(node.isFavorite());
        nodeData.setManage(node.getPermissions().getManage());
        nodeData.setReadNode(node.getPermissions().getRead());
        nodeData.setCreateNode(node.getPermissions().getCreate());
        nodeData.setChangeNode(node.getPermissions().getChange());
        nodeData.setDeleteNode(node.getPermissions().getDelete());
        nodeData.setManageUlShare(node.getPermissions().getManageUploadShare());
        nodeData.setManageDlShare(node.getPermissions().getManageDownloadShare());
        nodeData.setReadRecycleBin(node.getPermissions().getReadRecycleBin());
        nodeData.setRestoreRecycleBin(node.getPermissions().getRestoreRecycleBin());
        nodeData.setDeleteRecycleBin(node.getPermissions().getDeleteRecycleBin());
        // The three statuses come from the caller, so local download, thumbnail and preview state
        // survives a resync of an existing row.
        nodeData.setDownloadStatus(downloadStatus);
        nodeData.setThumbnailStatus(thumbnailStatus);
        nodeData.setPreviewStatus(previewStatus);

        return nodeData;
    }



}
