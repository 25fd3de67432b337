/*
 * Declares saving, removing and reading a single ServerData record.
 */
package at.drei.cloud.data.dao;

import at.drei.cloud.model.ServerData;

public interface ServerDataDao {

    void update(ServerData serverData);

    void delete();

    ServerData read();
}
