/*
 * Reconciles one node's local row with the server's copy. fetchWithResult reads the local row and
 * the remote node, then inserts, updates or deletes depending on which side exists. Request
 * failures are wrapped in NodeFetchException for that id.
 */
package at.drei.cloud.service.node;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.Node;

public class FetchNodeTask extends FetchTask  {

    final static private String LOG_TAG = FetchNodeTask.class.getSimpleName();

    public FetchNodeTask(DreiCloudApplication application) {
        super(application);
    }

    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        fetchWithResult(nodeId);
    }

    /**
     * Four cases apply: only remote present inserts, both present updates, only local present
     * deletes, and neither present does nothing. The result is null in the last two cases, so null
     * means the node is absent on the server.
     */
    public NodeData fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        try {
            NodeData localNode = getLocalNode(nodeId);
            // A not-found response comes back as null here rather than as an exception, which is
            // what lets the delete case trigger.
            Node remoteNode = getRemoteNode(nodeId);

            NodeData nodeData = null;
            if (localNode == null && remoteNode != null) {
                nodeData = insertNode(nodeId, remoteNode);
            } else if (localNode != null && remoteNode != null) {
                nodeData = updateNode(nodeId, remoteNode);
            } else if (localNode != null && remoteNode == null) {
                deleteNode(nodeId);
            }
            return nodeData;
        } catch (FetchException e) {
            throw new NodeFetchException(nodeId, e.getCode());
        }
    }

    private NodeData getLocalNode(long nodeId) {
        return mNodeDao.getNode(nodeId);
    }

    private Node getRemoteNode(long nodeId) throws InterruptedException, FetchException {
        Node node;
        try {
            PelladexClient client = mApplication.getPelladexClient();
            node = client.nodes().getNode(nodeId);
        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // Not-found is the expected signal for a deleted node, so it is returned as null
            // instead of thrown.
            if (code != DreiCloudResponseCode.SERVER_NODE_NOT_FOUND) {
                Log.e(LOG_TAG,
                        String.format("Node fetch of node '%d' failed with '%d'!", nodeId,
                                code.getNumber()));
                throw new FetchException(nodeId, code);
            }
            node = null;
        }
        return node;
    }
}
