/*
 * Room data access for the single branding_data row with _id 1: update inserts or replaces it,
 * delete removes it, read returns it or null.
 */
package at.drei.cloud.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.drei.cloud.model.BrandingData;

@Dao
public interface BrandingDataDao {

    // ID = 1 specifies the first id within branding_data table
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void update(BrandingData brandingData);

    @Query("DELETE FROM branding_data WHERE _id = 1")
    void delete();

    @Query("SELECT * FROM branding_data WHERE _id = 1")
    BrandingData read();
}
