package at.drei.cloud.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.drei.cloud.model.UserData;

/**
 * Holds the single user row. Its _id is the user's id on the server, so read and delete do not
 * look for a fixed id.
 */
@Dao
public interface UserDataDao {

    @Query("SELECT * FROM user LIMIT 1")
    UserData read();

    /**
     * Uses REPLACE, so the row of the same user is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void update(UserData userData);

    @Query("DELETE FROM user")
    void delete();

    /**
     * The LiveData re-queries when the table changes and delivers null while no row exists.
     */
    @Query("SELECT * FROM user LIMIT 1")
    LiveData<UserData> getUserData();
}
