/*
 * Performs a full breadth-first resync of one room. The room node itself is refreshed through
 * syncNode, and then its children are fetched and stored level by level from a FIFO queue of
 * parent IDs. Each folder returned by syncChildNodes is queued, so the whole subtree below the
 * room is walked, while files are stored but not descended into. A NodeSyncException at any node
 * is logged with the room path and rethrown, which stops the walk.
 */
package at.drei.cloud.service.node;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.model.RoomData;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

public class SyncFullTask extends SyncTask {

    // Log tag
    protected static final String LOG_TAG = SyncFullTask.class.getSimpleName();



    public SyncFullTask(DreiCloudApplication application) {
        // Super call
        super(application);
    }



    @Override
    public void sync(RoomData roomData, long serverVersion) throws InterruptedException, NodeSyncException{
        Log.d(LOG_TAG, String.format("Started full sync of '%s%s'.", roomData.getParentPath(),
                roomData.getName()));

        try {
            // Sync room node
            syncNode(roomData.getId());

            // Set up FIFO queue to sync different levels
            Queue<Long> parentIdQueue = new LinkedList<Long>();
            // The room is the first parent; every later ID enters the queue through addNodes.
            parentIdQueue.add(roomData.getId());

            // Work queue
            while(!parentIdQueue.isEmpty()) {
                // Poll first element
                long parentId = parentIdQueue.poll();

                // Sync child nodes of parent node
                List<NodeData> nodeDataList = syncChildNodes(parentId);
                // syncChildNodes returns null when the parent no longer exists on the server,
                // after deleting its row, so nothing is queued for it.
                addNodes(parentIdQueue, nodeDataList);
            }

        } catch (NodeSyncException e) {
            Log.d(LOG_TAG, String.format("Full sync of '%s%s' failed with '%d'!", roomData.getParentPath(),
                    roomData.getName(), e.getCode().getNumber()));
            throw e;
        }

        Log.d(LOG_TAG, String.format("Finished full sync of '%s%s'.", roomData.getParentPath(),
                roomData.getName()));
    }



    private void addNodes(Queue<Long> parentIdQueue, List<NodeData> nodeDataList) {
        if (nodeDataList != null) {
            for (NodeData nodeData : nodeDataList) {
                // Only rows whose stored type equals "folder" are queued, so files end the
                // descent.
                if (Objects.equals(nodeData.getType(), "folder")) {
                    parentIdQueue.add(nodeData.getId());
                }
            }
        }
    }



}
