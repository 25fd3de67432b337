package at.drei.cloud.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.drei.cloud.model.FileData;

/**
 * Data access for the files table. A row's _id is the id of the node whose file is kept on the
 * device.
 */
@Dao
public interface FileDataDao {

    /**
     * Uses REPLACE, so a row with the same _id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FileData fileData);

    @Query("DELETE FROM files WHERE _id = :id")
    void delete(long id);

    @Query("DELETE FROM files")
    void deleteAll();
}
