/*
 * Keeps the local room table in step with the server's rooms, doing the work on a background
 * thread that ACTION_SYNC intents start and ACTION_CANCEL intents interrupt. startNodeSync allows
 * at most one unforced run per SYNC_INTERVAL and never starts a second NodeSyncThread while one is
 * alive. The thread fetches the rooms, sorts them by depth and makes three passes against the
 * stored rooms: new rooms and rooms whose read permission changed get a full sync, version or
 * permission changes get an incremental sync or a permission update, and rooms missing on the
 * server are deleted. It then refreshes favorites. A static running flag and an error broadcast
 * tell other components how the run went.
 */
package at.drei.cloud.service.node;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.IBinder;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.RoomDataDao;
import at.drei.cloud.model.RoomData;
import at.drei.cloud.service.DreiCloudResponseCode;
import at.drei.cloud.service.DreiCloudResponseParser;
import at.drei.cloud.util.StringUtils;

import com.pelladex.sdk.PelladexClient;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.filter.NodeTypeFilter;
import com.pelladex.sdk.filter.SearchNodesFilters;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NodeSyncService extends Service
{
    private static final String LOG_TAG = NodeSyncService.class.getSimpleName();

    /**
     * Compared in startNodeSync against the stored time of the last start; an unforced request
     * that comes sooner than this many milliseconds after it is dropped.
     */
    private static final long SYNC_INTERVAL = 300000; // 5 minutes

    private DreiCloudApplication mApplication;
    /**
     * Thread of the current or last run; it is replaced only when it is null or has finished, and
     * cancelNodeSync sets it to null.
     */
    private NodeSyncThread mSyncThread;

    public static final String ACTION_SYNC = "at.drei.cloud.action.SYNC";
    public static final String ACTION_CANCEL = "at.drei.cloud.action.CANCEL";

    /**
     * Boolean extra of ACTION_SYNC; true bypasses the interval check but not the check for a
     * thread that is already running.
     */
    public static final String EXTRA_FORCE = "FORCE";
    /* Broadcast events. */
    public static final String EVENT_ERROR = "at.drei.cloud.event.NODE_SYNC_ERROR";
    /**
     * Id of the room whose sync failed, or 0 when fetching the room list itself failed.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    /**
     * Number of the DreiCloudResponseCode that caused the failure.
     */
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The application must be a DreiCloudApplication; it supplies the stored states, the
        // database and the client that the sync thread uses.
        mApplication = ((DreiCloudApplication) getApplication());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so clients reach the service only through startService
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A missing action raises IllegalStateException and an unknown one
        // UnsupportedOperationException, so every intent must carry ACTION_SYNC or ACTION_CANCEL.
        final String action = intent.getAction();
        if (action == null)
        {
            throw new IllegalStateException("Action missing!");
        }
        // Read before the switch; ACTION_CANCEL ignores it.
        boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);

        switch (action)
        {
            case ACTION_SYNC:
                startNodeSync(force);
                break;
            case ACTION_CANCEL:
                cancelNodeSync();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // Ask android to not restart service and drop intent
        return Service.START_NOT_STICKY;
    }

    private synchronized void startNodeSync(boolean force)
    {
        // Example: last start at 1,000,000 ms and now 1,200,000 ms gives 1,300,000 > 1,200,000, so
        // the run is skipped unless force is set; at 1,400,000 ms it would go ahead.
        if (mApplication.getStates().getNodeSyncTime() + SYNC_INTERVAL > System.currentTimeMillis() && !force)
        {
            Log.d(LOG_TAG, "Sync time not exceeded. Skipping node sync.");
            return;
        }

        // A thread that is still alive makes the request a no-op; the request is not queued behind
        // it.
        if (mSyncThread == null || mSyncThread.isFinished())
        {
            Log.d(LOG_TAG, "Starting node sync.");
            // The time is stamped before the thread starts, so a run that later fails or is
            // cancelled still counts toward the interval.
            mApplication.getStates().setNodeSyncTime(System.currentTimeMillis());
            // Start node sync
            mSyncThread = new NodeSyncThread();
            mSyncThread.start();
        }
        else
        {
            Log.d(LOG_TAG, "Node sync is already running.");
        }
    }

    private void cancelNodeSync()
    {
        if (mSyncThread == null || mSyncThread.isFinished())
        {
            Log.d(LOG_TAG, "Node sync not running.");
            return;
        }

        Log.d(LOG_TAG, "Stopping node sync.");

        // The sync tasks surface the interrupt as InterruptedException, which run() handles as a
        // cancel. Clearing the field lets the next sync start a fresh thread right away, even
        // before the old one has exited.
        mSyncThread.interrupt();
        mSyncThread = null;
    }

    // Sync Running State
    private static volatile boolean sIsRunning = false;

    public static boolean isRunning()
    {
        return sIsRunning;
    }

    private void onSyncStarted()
    {
        sIsRunning = true;
    }

    private void onSyncFinished()
    {
        sIsRunning = false;
    }

    private void onSyncCanceled()
    {
        sIsRunning = false;
    }

    private void onSyncFailed(long nodeId, DreiCloudResponseCode code)
    {
        sIsRunning = false;

        sendErrorBroadcast(nodeId, code);
    }

    // Broadcast Support
    private void sendErrorBroadcast(long nodeId, DreiCloudResponseCode code)
    {
        Intent broadcast = new Intent(EVENT_ERROR);
        broadcast.putExtra(EXTRA_NODE_ID, nodeId);
        broadcast.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        // Limits delivery to receivers inside this app, such as the one NodeSyncServiceAdapter
        // registers.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    // MARK: Sync support

    private class NodeSyncThread extends Thread
    {
        /**
         * Fetched once in the constructor and used for every read and write of the run.
         */
        private RoomDataDao mRoomDao;

        /**
         * Set at the end of run() after success, cancel or sync failure; the service reads it from
         * another thread, hence volatile.
         */
        private volatile boolean mIsFinished = false;

        public NodeSyncThread()
        {
            mRoomDao = mApplication.getDatabase().roomDataDao();
        }

        public boolean isFinished()
        {
            return mIsFinished;
        }

        @Override
        public void run()
        {
            try
            {
                Log.d(LOG_TAG, "Started node sync.");
                onSyncStarted();

                // Favorites are refreshed only after the rooms sync succeeds; any exception from
                // syncNodes skips the refresh.
                syncNodes();
                refreshFavorites();

                Log.d(LOG_TAG, "Finished node sync.");
                onSyncFinished();
            }
            catch (InterruptedException i)
            {
                Log.d(LOG_TAG, "Canceled node sync.");
                onSyncCanceled();
            }
            catch (NodeSyncException e)
            {
                Log.e(LOG_TAG, String.format("Node sync failed with '%d'.", e.getCode().getNumber()));
                onSyncFailed(e.getNodeId(), e.getCode());
            }

            // Reached after any of the three handled outcomes, which lets startNodeSync start a
            // new thread.
            mIsFinished = true;
        }

        private void syncNodes() throws InterruptedException, NodeSyncException
        {
            // Sorted so that rooms with shallower parent paths, such as parent rooms, are handled
            // before rooms nested deeper.
            List<RoomData> serverRooms = getServerRooms();
            sortRoomsByLevel(serverRooms);

            // Snapshot taken once; all three passes compare against this list, not against rows
            // written during this run.
            List<RoomData> localRooms = mRoomDao.getRooms();

            // Find added and updated rooms
            for (RoomData serverRoom : serverRooms)
            {
                RoomData foundLocalRoom = null;
                for (RoomData localRoom : localRooms)
                {
                    if (localRoom.getId() == serverRoom.getId())
                    {
                        foundLocalRoom = localRoom;
                        break;
                    }
                }

                boolean foundNewRoom = (foundLocalRoom == null);

                // Known room with unchanged read permissions -> nothing to do here
                if (!foundNewRoom && haveRoomsSameReadPermissions(serverRoom, foundLocalRoom))
                {
                    continue;
                }

                // Full sync of new rooms and rooms with changed read permissions
                executeFullNodeSync(serverRoom);

                try
                {
                    // New rooms are inserted and known rooms whose read permission flipped are
                    // updated; a constraint error ends the whole sync with the room's id.
                    if (foundNewRoom)
                    {
                        mRoomDao.insert(serverRoom);
                    }
                    else
                    {
                        mRoomDao.update(serverRoom);
                    }
                }
                catch (SQLiteConstraintException e)
                {
                    Log.e(LOG_TAG, String.format("Database update failed at sync of room '%d'!",
                            serverRoom.getId()), e);
                    throw new NodeSyncException(serverRoom.getId(), DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
                }
            }

            // Find updated rooms
            for (RoomData serverRoom : serverRooms)
            {
                // localRooms predates the first pass, so rooms inserted there find no match here
                // and are skipped, while rooms whose read permission changed are compared against
                // their state before this run.
                RoomData foundLocalRoom = null;
                for (RoomData localRoom : localRooms)
                {
                    if (localRoom.getId() == serverRoom.getId())
                    {
                        foundLocalRoom = localRoom;
                        break;
                    }
                }

                if (foundLocalRoom != null)
                {
                    // Version changed?
                    if (!haveRoomsSameVersion(serverRoom, foundLocalRoom))
                    {
                        // Passes the version stored locally as the old version, where a full sync
                        // passes 0L.
                        executeIncrementalNodeSync(serverRoom, foundLocalRoom.getServerVersion());
                    }

                    // Permissions changed?
                    if (!haveRoomsSamePermissions(serverRoom, foundLocalRoom))
                    {
                        executePermissionUpdate(serverRoom);
                    }

                    try
                    {
                        // The server data is written even when neither the version nor the
                        // permissions differ.
                        mRoomDao.update(serverRoom);
                    }
                    catch (SQLiteConstraintException e)
                    {
                        Log.e(LOG_TAG, String.format("Database update failed at sync of room '%d'!",
                                serverRoom.getId()), e);
                        throw new NodeSyncException(serverRoom.getId(), DreiCloudResponseCode.DATABASE_UNKNOWN_ERROR);
                    }
                }
            }

            // Find deleted rooms
            for (RoomData localRoom : localRooms)
            {
                RoomData foundServerRoom = null;
                for (RoomData serverRoom :  serverRooms)
                {
                    if (serverRoom.getId() == localRoom.getId())
                    {
                        foundServerRoom = serverRoom;
                        break;
                    }
                }

                // Handle deleted room
                if (foundServerRoom == null)
                {
                    // A local room whose id is missing from the server list is deleted by id; an
                    // empty server list removes every local room.
                    mRoomDao.delete(localRoom.getId());
                }
            }
        }

        private void refreshFavorites() throws InterruptedException, NodeSyncException
        {
            executeFavoritesRefresh();
        }

        private List<RoomData> getServerRooms() throws InterruptedException, NodeSyncException
        {
            try
            {
                PelladexClient pelladexClient = mApplication.getPelladexClient();

                SearchNodesFilters filters = new SearchNodesFilters();
                NodeTypeFilter roomNodeTypeFilter = new NodeTypeFilter.Builder()
                        .eq(NodeType.ROOM)
                        .build();
                filters.addNodeTypeFilter(roomNodeTypeFilter);

                // Searches with parent id 0L and search string "*", filtered to the ROOM node
                // type.
                List<Node> serverRooms = pelladexClient.nodes().searchNodes(0L, "*", filters).getItems();

                return toRoomDataList(serverRooms);
            }
            catch (PelladexNetIOInterruptedException e)
            {
                // The SDK's interruption becomes InterruptedException so that run() treats it as a
                // cancel.
                throw new InterruptedException(e.getMessage());
            }
            catch (PelladexException e)
            {
                DreiCloudResponseCode responseCode = DreiCloudResponseParser.fromPelladexException(e);
                Log.e(LOG_TAG, String.format("Query of rooms failed with '%d'!", responseCode.getNumber()));
                // Node id 0L because no single room failed.
                throw new NodeSyncException(0L, responseCode);
            }
        }

        private List<RoomData> toRoomDataList(List<Node> nodes)
        {
            List<RoomData> rooms = new ArrayList<>();

            for (Node node : nodes)
            {
                RoomData room = new RoomData();

                room.setId(node.getId());
                room.setName(node.getName());
                // The branch version is stored as the server version, which haveRoomsSameVersion
                // later compares.
                room.setServerVersion(node.getBranchVersion());

                // A null parent id is stored as 0.
                long parentId = node.getParentId() != null ? node.getParentId() : 0L;
                room.setParentId(parentId);
                room.setParentPath(node.getParentPath());

                // Permissions
                room.setManage(node.getPermissions().getManage());

                room.setReadNode(node.getPermissions().getRead());
                room.setCreateNode(node.getPermissions().getCreate());
                room.setChangeNode(node.getPermissions().getChange());
                room.setDeleteNode(node.getPermissions().getDelete());

                room.setManageUlShare(node.getPermissions().getManageUploadShare());
                room.setManageDlShare(node.getPermissions().getManageDownloadShare());

                room.setReadRecycleBin(node.getPermissions().getReadRecycleBin());
                room.setRestoreRecycleBin(node.getPermissions().getRestoreRecycleBin());
                room.setDeleteRecycleBin(node.getPermissions().getDeleteRecycleBin());

                rooms.add(room);
            }

            return rooms;
        }

        private void sortRoomsByLevel(List<RoomData> rooms)
        {
            Collections.sort(rooms, new Comparator<RoomData>()
            {
                @Override
                public int compare(RoomData r1, RoomData r2)
                {
                    // Depth is the number of '/' in the parent path: a path with one slash sorts
                    // before one with three. Equal counts return 0, and Collections.sort is
                    // stable, so rooms of equal depth keep their server order.
                    int p1 = StringUtils.count(r1.getParentPath(), '/');
                    int p2 = StringUtils.count(r2.getParentPath(), '/');

                    if (p1 == p2)
                    {
                        return 0;
                    }
                    else
                    {
                        return p1 < p2 ? -1 : 1;
                    }
                }
            });
        }

        private boolean haveRoomsSameVersion(RoomData r1, RoomData r2)
        {
            // Plain equality, so any change in version, up or down, triggers an incremental sync.
            return r1.getServerVersion() == r2.getServerVersion();
        }

        private boolean haveRoomsSamePermissions(RoomData r1, RoomData r2)
        {
            return r1.isManage() == r2.isManage() &&
                   r1.isReadNode() == r2.isReadNode() &&
                   r1.isCreateNode() == r2.isCreateNode() &&
                   r1.isChangeNode() == r2.isChangeNode() &&
                   r1.isDeleteNode() == r2.isDeleteNode() &&
                   r1.isManageUlShare() == r2.isManageUlShare() &&
                   r1.isManageDlShare() == r2.isManageDlShare() &&
                   r1.isReadRecycleBin() == r2.isReadRecycleBin() &&
                   r1.isRestoreRecycleBin() == r2.isRestoreRecycleBin() &&
                   r1.isDeleteRecycleBin() == r2.isDeleteRecycleBin();
        }

        private boolean haveRoomsSameReadPermissions(RoomData r1, RoomData r2)
        {
            // Only the read flag decides, in the first pass, whether a known room gets a full
            // sync.
            return r1.isReadNode() == r2.isReadNode();
        }

        private void executeFullNodeSync(RoomData room) throws InterruptedException, NodeSyncException
        {
            // 0L is passed as the previous version.
            new SyncFullTask(mApplication).sync(room, 0L);
        }

        private void executeIncrementalNodeSync(RoomData room, long oldServerVersion) throws InterruptedException, NodeSyncException
        {
            new SyncIncrementalTask(mApplication).sync(room, oldServerVersion);
        }

        private void executePermissionUpdate(RoomData room) throws NodeSyncException
        {
            new UpdatePermissionTask(mApplication).update(room);
        }

        private void executeFavoritesRefresh() throws InterruptedException, NodeSyncException
        {
            new RefreshFavoritesTask(mApplication).refresh();
        }
    }

}
