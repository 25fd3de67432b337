/*
 * Brings the favorite flags in the local node table in line with the favorites list reported by
 * the server. refresh first fetches the server's favorite IDs through the Pelladex client, then
 * reads the locally flagged IDs from the node DAO. It clears the flag on IDs found only locally
 * and sets it on IDs found only on the server. IDs present in both lists are left untouched, so
 * each refresh writes only the differences.
 */
package at.drei.cloud.service.node;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeList;

import java.util.ArrayList;
import java.util.List;

public class RefreshFavoritesTask {

    // Log tag
    private static final String LOG_TAG = RefreshFavoritesTask.class.getSimpleName();



    // App instance
    private DreiCloudApplication mApplication;

    // DAOs
    private NodeDataDao mNodeDao;



    public RefreshFavoritesTask(DreiCloudApplication application) {
        // Store application reference
        mApplication = application;

        // Create DAOs
        mNodeDao = mApplication.getDatabase().nodeDataDao();
    }



    /**
     * The server list is read before any local write, so when this throws InterruptedException or
     * NodeSyncException no favorite flag has been changed yet.
     */
    public void refresh() throws InterruptedException, NodeSyncException {
        Log.d(LOG_TAG, "Started favorites refresh.");

        // Determine favorite nodes on server
        List<Long> serverFavoriteNodeIds = getServerFavoriteIds();

        // Determine local favorite nodes
        List<Long> localFavoriteNodeIds = getLocalFavoriteIds();

        // Determine difference: Favorite nodes not on server
        List<Long> localFavoriteNodeIdsNotOnServer = new ArrayList<Long>();
        // Example: local [1, 2, 3] and server [2, 4] put 1 and 3 into this list, and their flags
        // are cleared below.
        for (Long nodeId : localFavoriteNodeIds) {
            if (!serverFavoriteNodeIds.contains(nodeId)) {
                localFavoriteNodeIdsNotOnServer.add(nodeId);
            }
        }

        // Update local DB for nodes that are not favorites anymore
        updateLocalNodes(localFavoriteNodeIdsNotOnServer, false);

        // Determine difference: Favorite nodes only on server
        List<Long> localNodeIdsOnlyOnServer = new ArrayList<Long>();
        // With the same example only 4 lands here; server IDs that have no local row are still
        // passed to the DAO update.
        for (Long nodeId : serverFavoriteNodeIds) {
            if (!localFavoriteNodeIds.contains(nodeId)) {
                localNodeIdsOnlyOnServer.add(nodeId);
            }
        }

        // Update local DB for new favorite node
        updateLocalNodes(localNodeIdsOnlyOnServer, true);

        Log.d(LOG_TAG, "Finished favorites refresh.");
    }



    private List<Long> getServerFavoriteIds() throws InterruptedException, NodeSyncException {
        // Determine favorites on server
        NodeList favoriteList = null;
        try {
            favoriteList = mApplication.getPelladexClient().nodes().getFavorites();

        } catch (PelladexNetIOInterruptedException e) {
            // An interrupted network read is rethrown as a plain InterruptedException, so callers
            // handle it like any other thread interruption.
            throw new InterruptedException(e.getMessage());
        } catch (PelladexException e) {
            DreiCloudResponseCode code = DreiCloudResponseParser.fromPelladexException(e);
            Log.e(LOG_TAG, String.format("Query of favorites failed with '%d'!", code.getNumber()));
            // The exception carries node ID 0 here because the failed query is not tied to a
            // single node.
            throw new NodeSyncException(0, code);
        }

        // Create list
        List<Long> favoriteIdList = new ArrayList<Long>();
        // Only the node IDs are kept; the rest of each returned Node is not used.
        for (Node node : favoriteList.getItems()) {
            favoriteIdList.add(node.getId());
        }

        return favoriteIdList;
    }



    private List<Long> getLocalFavoriteIds() {
        return mNodeDao.getFavoriteNodeIds();
    }



    /**
     * Issues one DAO update per ID, so an empty list writes nothing.
     */
    private void updateLocalNodes(List<Long> nodeIds, boolean isFavorite) {
        for (Long nodeId : nodeIds) {
            mNodeDao.updateNodeIsFavorite(nodeId, isFavorite);
        }
    }



}
