/*
 * Declares insert, update, delete and list operations for RoomData records, plus a lookup by node
 * id.
 */
package at.drei.cloud.data.dao;

import at.drei.cloud.model.RoomData;

import java.util.List;

public interface RoomDataDao {

    void insert(RoomData roomData);

    void update(RoomData roomData);

    void delete(final long id);

    void deleteAll();

    List<RoomData> getRooms();

    RoomData getRoomByNodeId(final long nodeID);
}
