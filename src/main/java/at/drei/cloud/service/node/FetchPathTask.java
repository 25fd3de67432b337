/*
 * Resolves a slash-separated path to node records, starting from parent id 0 and descending one
 * name at a time. For each segment it looks up the child both locally and on the server. It
 * reconciles the two by inserting, replacing, updating or deleting, and uses the resulting node's
 * id as the parent for the next segment. The result lists the nodes from the first segment to the
 * last, or is null when any segment cannot be resolved.
 */
package at.drei.cloud.service.node;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.FileUtils;
import at.drei.cloud.util.StringUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.filter.GetNodesFilters;
import com.pelladex.sdk.filter.NodeNameFilter;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeList;

import java.util.ArrayList;
import java.util.List;

public class FetchPathTask extends FetchTask {

    private final static String LOG_TAG = FetchPathTask.class.getSimpleName();

    public FetchPathTask(DreiCloudApplication application) {
        super(application);
    }

    public void fetch(String path) throws InterruptedException, PathFetchException {
        fetchWithResult(path);
    }

    public List<NodeData> fetchWithResult(String path)
            throws InterruptedException, PathFetchException {
        List<NodeData> nodesData = new ArrayList<>();

        // 0 is the parent id the first segment is looked up under.
        long parentId = 0;
        try {
            String[] parts = getPathParts(path);
            for (String part : parts) {
                NodeData localNode = getLocalNode(parentId, part);
                Node remoteNode = getRemoteNode(parentId, part);

                NodeData node = null;
                if (localNode == null && remoteNode != null) {
                    // A new node takes the server's id, while an update applies only to a local
                    // match with the same id.
                    node = insertNode(remoteNode.getId(), remoteNode);
                } else if (localNode != null && remoteNode != null) {
                    long localId = localNode.getId();
                    // Same name with different ids means the local row is stale, so it is deleted
                    // and the server's node inserted under the server's id.
                    if (localId != remoteNode.getId()) {
                        deleteNode(localId);
                        node = insertNode(remoteNode.getId(), remoteNode);
                    } else {
                        node = updateNode(localId, remoteNode);
                    }
                } else if (localNode != null && remoteNode == null) {
                    // A match that exists only locally is deleted, and node stays null, which ends
                    // the walk.
                    deleteNode(localNode.getId());
                }

                // Returning null drops the nodes collected so far, but database changes already
                // made for earlier segments remain. For "a/b/c" with "b" missing on the server,
                // "a" has already been stored when null is returned.
                if (node == null) {
                    return null;
                } else {
                    nodesData.add(node);
                    // The next segment is looked up under this node's id.
                    parentId = node.getId();
                }
            }
        } catch (FetchException e) {
            throw new PathFetchException(path, e.getCode());
        }

        return nodesData;
    }

    private NodeData getLocalNode(long parentId, String nameAndExtension) {
        // Tries the full segment as a stored name first. If that fails, it retries with the pair
        // from FileUtils.getNameAndExtension, matched against separate name and extension columns.
        NodeData nodeData = mNodeDao.getChildNodeByName(parentId, nameAndExtension);
        if (nodeData != null) {
            return nodeData;
        }

        String[] split = FileUtils.getNameAndExtension(nameAndExtension);
        return mNodeDao.getChildNodeByNameAndExtension(parentId, split[0], split[1]);
    }

    private Node getRemoteNode(long parentId, String nameAndExtension)
            throws InterruptedException, FetchException {
        Node node;
        try {
            PelladexClient client = mApplication.getPelladexClient();
            GetNodesFilters filters = new GetNodesFilters();
            filters.addNodeNameFilter(new NodeNameFilter.Builder()
                    .eq(nameAndExtension).build());
            NodeList inodes = client.nodes().getNodes(parentId, filters);
            // When the server returns several matches for the name, only the first item is used.
            if (inodes.getItems().size() != 0) {
                node = inodes.getItems().get(0);
            } else {
                node = null;
            }
        } catch (PelladexNetIOInterruptedException e) {
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            // Not-found is treated as an absent child rather than an error; a failure is reported
            // against the parent id because no child id is known yet.
            if (code != DreiCloudResponseCode.SERVER_NODE_NOT_FOUND) {
                Log.e(LOG_TAG, String.format("Node fetch of node '%d' failed with '%d'!", parentId,
                        code.getNumber()));
                throw new FetchException(parentId, code);
            }
            node = null;
        }
        return node;
    }

    private static String[] getPathParts(String path) {
        // Strips leading and trailing slashes, then splits on '/'. "/docs/a.txt/" gives ["docs",
        // "a.txt"], while a doubled inner slash such as "docs//a" produces an empty middle
        // segment.
        String tmp = StringUtils.trimStart(path, '/');
        tmp = StringUtils.trimEnd(tmp, '/');
        return tmp.split("\\/");
    }

}
