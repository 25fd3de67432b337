/*
 * Room data access for the single encryption_data row with _id 1: update inserts or replaces it,
 * delete removes it, and read returns it directly.
 */
package at.drei.cloud.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.drei.cloud.model.EncryptionData;

@Dao
public interface EncryptionDataDao {

    // ID = 1 specifies the first id within encryption_data table
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void update(EncryptionData encryptionData);

    @Query("DELETE FROM encryption_data WHERE _id = 1")
    void delete();

    @Query("SELECT * FROM encryption_data WHERE _id = 1")
    EncryptionData read();

    /**
     * LiveData version of read, which emits the row again whenever the table changes.
     */
    @Query("SELECT * FROM encryption_data WHERE _id = 1")
    LiveData<EncryptionData> getEncryptionData();
}
