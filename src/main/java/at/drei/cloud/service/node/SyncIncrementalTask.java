/*
 * Performs an incremental sync of one room. It refreshes the room node, then asks the server for
 * rooms and folders below it whose branch version is higher than the given one, and re-syncs the
 * direct children of each match. Matches are gathered page by page and sorted so that those with
 * shallower parent paths come first. They are then handled one after another through
 * syncChildNodes from SyncTask. Any NodeSyncException is logged with the room path and rethrown,
 * and the nodes already handled stay in the database.
 */
package at.drei.cloud.service.node;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.RoomData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.filter.BranchVersionFilter;
import com.pelladex.sdk.filter.NodeTypeFilter;
import com.pelladex.sdk.filter.SearchNodesFilters;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeList;
import com.pelladex.sdk.model.NodeType;

import java.util.ArrayList;
import java.util.List;

public class SyncIncrementalTask extends SyncTask {

    // Log tag
    protected static final String LOG_TAG = SyncIncrementalTask.class.getSimpleName();



    public SyncIncrementalTask(DreiCloudApplication application) {
        // Super call
        super(application);
    }



    @Override
    public void sync(RoomData roomData, long serverVersion) throws InterruptedException, NodeSyncException{
        Log.d(LOG_TAG, String.format("Started incremental sync of '%s%s'.", roomData.getParentPath(),
                roomData.getName()));

        try {
            // Sync room node
            syncNode(roomData.getId());

            // Query changed nodes
            List<Node> changedNodes = getChangedNodes(roomData.getId(), serverVersion);
            // The returned list is never null, because getChangedNodes always builds one, which
            // may be empty.
            Log.d(LOG_TAG, String.format("%d nodes have been changed.", changedNodes.size()));

            // Sync changed nodes
            for (Node node : changedNodes) {
                // Only the children of each changed node are fetched and stored here, while the
                // room's own row was handled by syncNode above.
                syncChildNodes(node.getId());
            }

        } catch (NodeSyncException e) {
            Log.d(LOG_TAG, String.format("Incremental sync of '%s%s' failed with '%d'!",
                    roomData.getParentPath(), roomData.getName(), e.getCode().getNumber()));
            throw e;
        }

        Log.d(LOG_TAG, String.format("Finished incremental sync of '%s%s'.", roomData.getParentPath(),
                roomData.getName()));
    }



    private List<Node> getChangedNodes(long roomId, long roomClientVersion) throws InterruptedException, NodeSyncException {
        List<Node> changedNodesList = new ArrayList<Node>();

        // offset grows by the number of items actually returned rather than by limit, so a short
        // page does not skip nodes.
        int offset = 0;
        int limit = NODES_PAGE_SIZE;

        NodeList changedNodes = null;
        do {
            // Fetch changed nodes
            changedNodes = fetchChangedNodes(roomId, roomClientVersion, offset, limit);

            // Check for interruption
            if (mThread.isInterrupted()) {
                throw new InterruptedException();
            }

            // Collect changed nodes
            if (changedNodes != null && changedNodes.getItems() != null) {
                changedNodesList.addAll(changedNodes.getItems());
                // Example: a total of 600 with a page size of 250 gives fetches at offsets 0, 250
                // and 500, and the loop ends once offset reaches 600.
                offset += changedNodes.getItems().size();
            }
        } while (changedNodes != null && offset < changedNodes.getTotal());

        // Sort nodes
        sortNodesByLevel(changedNodesList);

        // The list has been sorted by parent depth, so nodes nearer the room are handled before
        // deeper ones.
        return changedNodesList;
    }



    private NodeList fetchChangedNodes(long roomId, long roomClientVersion, int offset, int limit)
            throws InterruptedException, NodeSyncException {
        NodeList changedNodes = null;

        // Query changed nodes
        try {
            PelladexClient pelladexClient = mApplication.getPelladexClient();
            SearchNodesFilters filters = new SearchNodesFilters();
            // Only rooms and folders are matched, and each match later has its children
            // re-fetched.
            filters.addNodeTypeFilter(new NodeTypeFilter.Builder().eq(NodeType.ROOM).or().eq(NodeType.FOLDER).build());
            // ge(version + 1) selects strictly newer branch versions; for example, a passed 41
            // selects 42 and above.
            filters.addBranchVersionFilter(new BranchVersionFilter.Builder().ge(roomClientVersion + 1).build());
            changedNodes = pelladexClient.nodes().searchNodes(roomId, "*", filters, offset, limit);

        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // A missing node is not an error
            if (code != DreiCloudResponseCode.SERVER_NODE_NOT_FOUND) {
                Log.e(LOG_TAG, String.format("Query of changed nodes failed with '%d'!", code.getNumber()));
                throw new NodeSyncException(roomId, code);
            }
        }

        // For SERVER_NODE_NOT_FOUND this returns null, which ends the paging loop in
        // getChangedNodes and keeps what was collected so far.
        return changedNodes;
    }



}
