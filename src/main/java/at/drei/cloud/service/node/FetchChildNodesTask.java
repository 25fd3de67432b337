/*
 * Synchronises a folder's children with the server. fetchWithResult pages through the server's
 * child list and hands the combined list to the inherited updateNodes. If the server reports the
 * parent as not found, it calls deleteNode for the parent instead. Request errors surface as
 * NodeFetchException for the parent id, and interrupted network calls surface as
 * InterruptedException.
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
import com.pelladex.sdk.model.NodeList;

import java.util.ArrayList;
import java.util.List;

public class FetchChildNodesTask extends FetchTask {

    final static private String LOG_TAG = FetchChildNodesTask.class.getSimpleName();

    /**
     * Number of items requested per server call.
     */
    private static final int NODES_PAGE_SIZE = 250;

    public FetchChildNodesTask(DreiCloudApplication application) {
        super(application);
    }

    public void fetch(long parentId) throws InterruptedException, NodeFetchException {
        fetchWithResult(parentId);
    }

    public List<NodeData> fetchWithResult(long parentId)
            throws InterruptedException, NodeFetchException {
        try {
            List<Node> nodes = getNodes(parentId);
            // Stays null when the server reports the parent missing, so callers receive null
            // rather than an empty list.
            List<NodeData> nodeData = null;
            if (nodes != null) {
                nodeData = updateNodes(parentId, nodes);
            } else {
                deleteNode(parentId);
            }
            return nodeData;
        } catch (FetchException e) {
            throw new NodeFetchException(parentId, e.getCode());
        }
    }

    /**
     * Accumulates pages until offset reaches the server's total. With a total of 600, requests
     * start at 0, 250 and 500, offset becomes 250, 500, then 600, and the loop stops. The list is
     * created on the first returned page, so null means the first request found no parent, while
     * an empty folder yields an empty list.
     */
    private List<Node> getNodes(long parentId) throws InterruptedException, FetchException {
        List<Node> nodes = null;

        int offset = 0;
        int limit = NODES_PAGE_SIZE;

        NodeList inodes;
        do {
            inodes = getNodes(parentId, offset, limit);
            if (inodes != null) {
                if (nodes == null) {
                    nodes = new ArrayList<>();
                }

                nodes.addAll(inodes.getItems());
                // Advances by the number of items actually returned rather than by limit, so short
                // pages still line up.
                offset += inodes.getItems().size();
            }
        } while (inodes != null && offset < inodes.getTotal());

        return nodes;
    }

    private NodeList getNodes(long parentId, int offset, int limit)
            throws InterruptedException, FetchException {
        NodeList nodes;
        try {
            PelladexClient client = mApplication.getPelladexClient();
            nodes = client.nodes().getNodes(parentId, offset, limit);
        } catch (PelladexNetIOInterruptedException e) {
            // An interrupted network call becomes InterruptedException, keeping cancellation
            // separate from server errors.
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // Only not-found becomes a null page; every other code is logged and thrown.
            if (code != DreiCloudResponseCode.SERVER_NODE_NOT_FOUND) {
                Log.e(LOG_TAG,
                        String.format("Nodes fetch of node '%d' failed with '%d'!", parentId,
                                code.getNumber()));
                throw new FetchException(parentId, code);
            }
            nodes = null;
        }
        return nodes;
    }
}
