/*
 * Declares access to the nodes table and builds the filtered, sorted listing queries on top of it.
 * Subclasses supply the plain reads and writes plus one raw-query hook. The child, favorite,
 * search and image listings each build a SimpleSQLiteQuery and run it through
 * getNodesLiveDataByRawQuery. Every public LiveData getter wraps its source in a
 * ChangeMediatorLiveData whose hasChanged uses the comparisons at the end of the class. The
 * AsyncResult helpers run a blocking read on a new thread and return at once.
 */
package at.drei.cloud.data.dao;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import at.drei.cloud.DreiCloudConstants;
import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.data.ChangeMediatorLiveData;
import at.drei.cloud.model.NodeData;
import at.drei.cloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Only the abstract methods need an implementation; the concrete methods here add query building
 * and change filtering on top of them.
 */
public abstract class NodeDataDao {

    public abstract void insert(NodeData node);

    public abstract void update(NodeData node);

    public abstract void delete(final long id);

    public abstract void delete(List<Long> nodeIDs);

    public abstract void deleteAll();

    public abstract NodeData getNode(final long id);

    public abstract NodeData getNode(final long parentId, final long nodeId);

    protected abstract LiveData<NodeData> getNodeLiveDataInternally(final long id);
    /**
     * Wraps the subclass's LiveData so that hasChanged compares the old and new node with
     * areNodesEqual.
     */
    public LiveData<NodeData> getNodeLiveData(final long id) {
        return wrapNodeLiveData(getNodeLiveDataInternally(id));
    }
    /**
     * Returns before the read finishes; the node, or whatever getNode returns for a missing id, is
     * handed to result.setResult from the worker thread.
     */
    public AsyncResult<NodeData> getNodeAsyncResult(final long id) {
        AsyncResult<NodeData> result = new AsyncResult<>();
        // Each call starts its own plain thread, so the caller must not block the UI thread
        // waiting on the result.
        Thread t = new Thread(() -> result.setResult(getNode(id)));
        t.start();
        return result;
    }

    public abstract List<NodeData> getChildFoldersOrFiles(final long parentId);

    public abstract List<NodeData> getChildNodes(final long parentId);

    public abstract List<NodeData> getChildNodesByExtensionsOrderByExtension(final long parentId, List<String> extensions);

    public abstract List<NodeData> getChildNodesByExtensionsOrderChangedAt(final long parentId, List<String> extensions);

    public abstract List<NodeData> getChildNodesByExtensionsOrderBySize(final long parentId, List<String> extensions);

    public abstract List<NodeData> getChildNodesByExtensionsOrderByName(final long parentId, List<String> extensions);

    public abstract List<Long> getFavoriteNodeIds();

    public abstract NodeData getNodeByPathAndName(final String path, final String name);

    public abstract NodeData getChildNodeByName(final long parentId, final String name);

    public abstract NodeData getChildNodeByNameAndExtension(final long parentId, final String name, final String extension);

    public abstract NodeData getNodeByPathAndNameAndExtension(final String path, final String name, final String extension);

    /**
     * Every filtered or sorted listing in this class ends here with a SimpleSQLiteQuery over the
     * nodes table, so the implementation must observe that table for the LiveData to refresh.
     */
    protected abstract LiveData<List<NodeData>> getNodesLiveDataByRawQuery(SupportSQLiteQuery query);

    public LiveData<List<NodeData>> getChildNodesLiveData(final long parentId) {
        return wrapNodesLiveData(getChildNodesLiveDataInternally(parentId));
    }

    protected abstract LiveData<List<NodeData>> getChildNodesLiveDataInternally(final long parentId);
    /**
     * fileFilter and sortMethod must not be null, because both are used in switch statements
     * further down.
     */
    public LiveData<List<NodeData>> getChildNodesLiveData(final long parentId, final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        return wrapNodesLiveData(getChildNodesLiveDataInternally(parentId, fileFilter, sortMethod));
    }
    private LiveData<List<NodeData>> getChildNodesLiveDataInternally(final long parentId, final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        return getNodesLiveDataByRawQuery(createGetChildNodesQuery(parentId, fileFilter, sortMethod));
    }
    /**
     * For example, parentId 42 with SIZE_USED and a filter that has no extension list gives
     * "SELECT * FROM nodes WHERE parent_id = ? ORDER BY type DESC, size DESC" with the single
     * argument 42.
     */
    private static SimpleSQLiteQuery createGetChildNodesQuery(final long parentId, final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        String query = "SELECT * FROM nodes WHERE parent_id = ?";
        query += createFileTypeFilterString(fileFilter);
        // type is the primary sort key, so the chosen sort method only orders rows within the same
        // type.
        query += " ORDER BY type DESC"; // folders first
        query += createSortOrderString(sortMethod);
        return new SimpleSQLiteQuery(query, new Object[] { parentId });
    }

    public LiveData<List<NodeData>> getFavoriteNodesLiveData(final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        return wrapNodesLiveData(getFavoriteNodesLiveDataInternally(fileFilter, sortMethod));
    }
    private LiveData<List<NodeData>> getFavoriteNodesLiveDataInternally(final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        return getNodesLiveDataByRawQuery(createGetFavoriteNodesQuery(fileFilter, sortMethod));
    }
    private static SimpleSQLiteQuery createGetFavoriteNodesQuery(final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        String query = "SELECT * FROM nodes WHERE is_favorite = 1";
        query += createFileTypeFilterString(fileFilter);
        query += " ORDER BY type DESC"; // folders first
        query += createSortOrderString(sortMethod);
        // The query has no placeholders, so it gets an empty argument array.
        return new SimpleSQLiteQuery(query, new Object[0]);
    }

    public LiveData<List<NodeData>> getSearchNodesLiveData(final long rootId, final String name, final String extension, final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        return wrapNodesLiveData(getSearchNodesLiveDataInternally(rootId, name, extension, fileFilter, sortMethod));
    }
    private LiveData<List<NodeData>> getSearchNodesLiveDataInternally(final long rootId, final String name, final String extension, final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        return getNodesLiveDataByRawQuery(createGetSearchNodesQuery(rootId, name, extension, fileFilter, sortMethod));
    }
    /**
     * The argument list grows in the same order as the ? placeholders are appended: rootId, then
     * name, then extension.
     */
    private static SimpleSQLiteQuery createGetSearchNodesQuery(final long rootId, final String name, final String extension, final DreiCloudConstants.FileFilter fileFilter, final DreiCloudConstants.SortMethod sortMethod) {
        List<Object> args = new ArrayList<>();
        args.add(rootId);
        // The subquery builds the root's full path plus "/%" from its own row; a root with
        // parent_path "/a/" and name "b" gives the pattern "/a/b/%", which matches every node
        // anywhere below it. If no row has that _id, the subquery yields NULL and nothing matches.
        String query = "SELECT * FROM nodes WHERE parent_path LIKE (SELECT PRINTF('%s%s/%%', parent_path,name) FROM nodes WHERE _id = ?)";
        // A null or empty name adds no condition. Otherwise the name is bound exactly as given, so
        // the caller must add any % wildcards.
        if (name != null && !name.isEmpty()) {
            query += " AND " + "name" + " LIKE ?";
            args.add(name);
        }
        if (extension != null && !extension.isEmpty()) {
            query += " AND " + "extension" + " LIKE ?";
            args.add(extension);
        }
        query += createFileTypeFilterString(fileFilter);
        query += " ORDER BY type DESC"; // folders first
        query += createSortOrderString(sortMethod);
        return new SimpleSQLiteQuery(query, args.toArray());
    }

    public LiveData<List<NodeData>> getChildImagesLiveData(final long parentId, final DreiCloudConstants.SortMethod sortMethod) {
        return wrapNodesLiveData(getChildImagesLiveDataInternally(parentId, sortMethod));
    }
    private LiveData<List<NodeData>> getChildImagesLiveDataInternally(final long parentId, final DreiCloudConstants.SortMethod sortMethod) {
        return getNodesLiveDataByRawQuery(createGetChildImagesQuery(parentId, sortMethod));
    }
    /**
     * The images come from SupportedFileExtensions.IMAGE rather than FileCategories.IMAGE. There
     * is no OR on type here, so a row is listed only if its extension is in that list.
     */
    private static SimpleSQLiteQuery createGetChildImagesQuery(final long parentId, final DreiCloudConstants.SortMethod sortMethod) {
        String query = "SELECT * FROM nodes WHERE parent_id = ?";
        query += " AND " + "extension" + " IN (" + DbUtils.toSelectionString(DreiCloudConstants.SupportedFileExtensions.IMAGE) + ")";
        query += " ORDER BY type DESC"; // folders first
        query += createSortOrderString(sortMethod);
        return new SimpleSQLiteQuery(query, new Object[] { parentId });
    }


    public abstract Integer getEncryptedNodeCount();

    public abstract LiveData<Integer> getEncryptedNodeCountLiveDataInternally();
    public LiveData<Integer> getEncryptedNodeCountLiveData() {
        return wrapIntegerLiveData(getEncryptedNodeCountLiveDataInternally());
    }
    /**
     * Works like getNodeAsyncResult: it starts one new thread per call and delivers the count
     * through setResult.
     */
    public AsyncResult<Integer> getEncryptedNodeCountAsyncResult() {
        AsyncResult<Integer> result = new AsyncResult<>();
        Thread t = new Thread(() -> result.setResult(getEncryptedNodeCount()));
        t.start();
        return result;
    }


    public abstract void updateNodePreviewStatus(final long id, final int previewStatus);

    public abstract void updateNodeThumbnailStatus(final long id, final int thumbnailStatus);

    public abstract void updateNodeIsFavorite(final long id, final boolean isFavorite);

    public abstract void updateNodeDownloadStatus(final long id, final int downloadStatus);

    public abstract void updateNodePermissions(
            final long id,
            final boolean isManage,
            final boolean isReadNode,
            final boolean isCreateNode,
            final boolean isChangeNode,
            final boolean isDeleteNode,
            final boolean isManageUlShare,
            final boolean isManageDlShare,
            final boolean isReadRecycleBin,
            final boolean isRestoreRecycleBin,
            final boolean isDeleteRecycleBin);

    public abstract void updateChildNodePermissions(
            final String path,
            final boolean isManage,
            final boolean isReadNode,
            final boolean isCreateNode,
            final boolean isChangeNode,
            final boolean isDeleteNode,
            final boolean isManageUlShare,
            final boolean isManageDlShare,
            final boolean isReadRecycleBin,
            final boolean isRestoreRecycleBin,
            final boolean isDeleteRecycleBin);




    /**
     * Returns an SQL fragment that starts with " AND". For example, an IMAGE list of {"JPG",
     * "png"} gives " AND (extension IN ('jpg', 'png') OR type IN ('room', 'folder'))".
     */
    private static String createFileTypeFilterString(DreiCloudConstants.FileFilter fileFilter) {
        String[] allowedFileExtensions = null;
        // Only these four filter values set a list. Any other value leaves it null, and a null
        // fileFilter throws a NullPointerException at the switch.
        switch (fileFilter) {
            case DOCUMENT: allowedFileExtensions = DreiCloudConstants.FileCategories.DOCUMENT; break;
            case IMAGE: allowedFileExtensions = DreiCloudConstants.FileCategories.IMAGE; break;
            case AUDIO: allowedFileExtensions = DreiCloudConstants.FileCategories.AUDIO; break;
            case VIDEO: allowedFileExtensions = DreiCloudConstants.FileCategories.VIDEO; break;
        }
        // An unmatched filter or an empty list adds no condition, so every child is listed.
        if (allowedFileExtensions == null || allowedFileExtensions.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append(" AND (");
        sb.append("extension");
        sb.append(" IN (");
        // The extensions are written into the SQL as quoted literals rather than bound as
        // arguments, with a comma between entries but not after the last.
        for (int i = 0; i < allowedFileExtensions.length; i++) {
            sb.append("'");
            // Locale.ROOT keeps the lowercasing the same on every device locale.
            sb.append(allowedFileExtensions[i].toLowerCase(Locale.ROOT));
            sb.append("'");
            if (i < allowedFileExtensions.length - 1) sb.append(", ");
        }
        sb.append(")");
        // Rooms and folders are always kept, so the listing stays navigable under any file filter.
        sb.append(" OR ");
        sb.append("type");
        sb.append(" IN (");
        sb.append("'");
        sb.append("room");
        sb.append("'");
        sb.append(", ");
        sb.append("'");
        sb.append("folder");
        sb.append("'");
        sb.append(")");
        sb.append(")");
        return sb.toString();
    }

    /**
     * The result starts with a comma because it is appended after "ORDER BY type DESC" as a
     * secondary key. Any unmatched value falls back to ordering by name.
     */
    private static String createSortOrderString(DreiCloudConstants.SortMethod sortMethod) {
        switch (sortMethod) {
            case LAST_MODIFIED: return ", changed_at DESC";
            case SIZE_USED: return ", size DESC";
            case EXTENSION: return ", extension ASC";
            default: return ", name ASC";
        }
    }


    /**
     * hasChanged reports a change whenever areNodesEqual is false.
     */
    private static LiveData<NodeData> wrapNodeLiveData(final LiveData<NodeData> source) {
        return new ChangeMediatorLiveData<NodeData>(source) {
            @Override
            protected boolean hasChanged(NodeData oldValue, NodeData newValue) {
                return !areNodesEqual(oldValue, newValue);
            }
        };
    }

    private static LiveData<List<NodeData>> wrapNodesLiveData(final LiveData<List<NodeData>> source) {
        return new ChangeMediatorLiveData<List<NodeData>>(source) {
            @Override
            protected boolean hasChanged(List<NodeData> oldValue, List<NodeData> newValue) {
                // If either list is null, that counts as a change.
                if (oldValue == null || newValue == null)
                    return true;

                if (oldValue.size() != newValue.size())
                    return true;

                // Nodes are compared by position, so the same nodes in a new order count as a
                // change.
                for (int i = 0; i < oldValue.size(); i++) {
                    if (!areNodesEqual(oldValue.get(i), newValue.get(i)))
                        return true;
                }

                return false;
            }
        };
    }

    private static LiveData<Integer> wrapIntegerLiveData(final LiveData<Integer> source) {
        return new ChangeMediatorLiveData<Integer>(source) {
            @Override
            protected boolean hasChanged(Integer oldValue, Integer newValue) {
                // Objects.equals compares the values, not the Integer references, and treats two
                // nulls as equal.
                return !Objects.equals(oldValue, newValue);
            }
        };
    }

    /**
     * Two nulls, or the same instance, are equal. A single null never equals a node.
     */
    private static boolean areNodesEqual(NodeData oldNode, NodeData newNode) {
        if (oldNode == newNode)
            return true;
        if (oldNode == null || newNode == null)
            return false;

        // Only the versions, the permission flags, the download status and the thumbnail status
        // are compared. A difference in any other field, such as the favorite flag or the preview
        // status, leaves the nodes equal.
        return oldNode.getClientVersion() == newNode.getClientVersion()
                && oldNode.getServerVersion() == newNode.getServerVersion()
                && oldNode.isManage() == newNode.isManage()
                && oldNode.isReadNode() == newNode.isReadNode()
                && oldNode.isCreateNode() == newNode.isCreateNode()
                && oldNode.isChangeNode() == newNode.isChangeNode()
                && oldNode.isDeleteNode() == newNode.isDeleteNode()
                && oldNode.isManageUlShare() == newNode.isManageUlShare()
                && oldNode.isManageDlShare() == newNode.isManageDlShare()
                && oldNode.isReadRecycleBin() == newNode.isReadRecycleBin()
                && oldNode.isRestoreRecycleBin() == newNode.isRestoreRecycleBin()
                && oldNode.isDeleteRecycleBin() == newNode.isDeleteRecycleBin()
                && oldNode.getDownloadStatus() == newNode.getDownloadStatus()
                && oldNode.getThumbnailStatus() == newNode.getThumbnailStatus();
    }
}
