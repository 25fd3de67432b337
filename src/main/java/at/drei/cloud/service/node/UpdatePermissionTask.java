/*
 * Copies the permission flags held in a RoomData onto the local node table, without any server
 * call. The room's own row is updated first, by its ID. Child rows are then updated through a path
 * value built from the room's parent path and name followed by "/%", which the DAO uses to select
 * nodes by their parent path. All values come from the passed RoomData, so children receive
 * exactly the room's flags.
 */
package at.drei.cloud.service.node;

import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.RoomData;
import at.drei.cloud.util.StringUtils;

public class UpdatePermissionTask {

    // Log tag
    protected static final String LOG_TAG = UpdatePermissionTask.class.getSimpleName();



    // App instance
    private DreiCloudApplication mApplication;

    // DAOs
    private NodeDataDao mNodeDao;



    public UpdatePermissionTask(DreiCloudApplication application) {
        // Store application reference
        mApplication = application;

        // Create DAOs
        mNodeDao = mApplication.getDatabase().nodeDataDao();
    }



    /**
     * Example: a room with parent path "/" and name "Team" gives the child path value "/Team/%".
     */
    public void update(RoomData roomData) {
        Log.d(LOG_TAG, String.format("Started permission update of '%s%s'.", roomData.getParentPath(),
                roomData.getName()));

        // Update permissions of room
        mNodeDao.updateNodePermissions(roomData.getId(), roomData.isManage(), roomData.isReadNode(),
                roomData.isCreateNode(), roomData.isChangeNode(), roomData.isDeleteNode(), roomData.isManageUlShare(),
                roomData.isManageDlShare(), roomData.isReadRecycleBin(), roomData.isRestoreRecycleBin(),
                roomData.isDeleteRecycleBin());

        // Update permission of children of room
        mNodeDao.updateChildNodePermissions(StringUtils.concat(roomData.getParentPath(), roomData.getName(), "/%"),
                roomData.isManage(), roomData.isReadNode(), roomData.isCreateNode(), roomData.isChangeNode(),
                roomData.isDeleteNode(), roomData.isManageUlShare(), roomData.isManageDlShare(),
                roomData.isReadRecycleBin(), roomData.isRestoreRecycleBin(), roomData.isDeleteRecycleBin());

        Log.d(LOG_TAG, String.format("Finished permission update of '%s%s'.", roomData.getParentPath(),
                roomData.getName()));
    }



}
