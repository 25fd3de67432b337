package at.drei.cloud.ui.directory;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.NodeData;

/**
 * Helper class to fetch a node from the database.
 */
public class NodeFetcher {
    /**
     * Interface for the fetcher handler to process the resulting node data item.
     */
    public interface Handler {
        /**
         * Handler callback with the resulting node data item.
         * Only called if the node data item was found.
         *
         * @param result The resulting node data item.
         */
        void handle(NodeData result);
    }

    private DreiCloudApplication mApplication;
    private NodeDataDao mNodeDao;

    public NodeFetcher(DreiCloudApplication application) {
        mApplication = application;
        // The DAO is obtained once and reused for every fetch.
        mNodeDao = mApplication.getDatabase().nodeDataDao();
    }

    /**
     * Fetches the node data item with the specified ID from the local database and calls the
     * handler function in case of success.
     *
     * @param id The ID of the node data to fetch.
     * @param handler The handler.
     */
    public void fetch(long id, final Handler handler) {
        // Every call adds a new observer, so repeated fetches of the same id each register their
        // own.
        mNodeDao.getNodeAsyncResult(id).observe(mApplication, new AsyncResult.Observer<NodeData>() {
            @Override
            public void onResult(NodeData result) {
                // A missing node ends silently. The caller gets no callback at all, so it cannot
                // wait on one for the not-found case.
                if (result == null) {
                    return;
                }

                handler.handle(result);
            }
        });
    }
}
