/*
 * Room data access for the downloads table, keyed by _id. It covers whole-row writes,
 * single-column status, progress and error updates, lookups by id or by status, and deletes.
 * insert and update wrap the protected Room-generated writes and swallow
 * SQLiteConstraintException. getDownloadAsyncResult runs the id lookup on a new thread.
 */
package at.drei.cloud.data.dao;

import android.database.sqlite.SQLiteConstraintException;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import at.drei.cloud.data.AsyncResult;
import at.drei.cloud.model.DownloadData;

import java.util.List;

@Dao
public abstract class DownloadDataDao {

    /**
     * Room-generated INSERT OR REPLACE: a row with the same key is replaced, not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract void insertOrAbort(DownloadData downloadData);

    /**
     * common methods that ignore constraint violations
     */

    public void insert(DownloadData downloadData) {
        // A constraint failure is caught and dropped, so the call returns normally and the caller
        // gets no sign that the row was not written.
        try {
            insertOrAbort(downloadData);
        } catch (SQLiteConstraintException e) {
        }
    }

    @Update
    protected abstract void updateOrAbort(DownloadData downloadData);

    public void update(DownloadData downloadData) {
        try {
            // The same applies to the generated UPDATE OR ABORT: a failed update leaves the row
            // unchanged and the call returns quietly.
            updateOrAbort(downloadData);
        } catch (SQLiteConstraintException e) {
        }
    }

    @Query("SELECT * FROM downloads WHERE _id = :createdAt")
    public abstract DownloadData getDownload(long createdAt);

    public AsyncResult<DownloadData> getDownloadAsyncResult(final long createdAt) {
        final AsyncResult<DownloadData> result = new AsyncResult<>();
        // Each call starts a new thread for the blocking lookup and returns result at once.
        // setResult then receives the row, or null if no _id matches.
        new Thread(new Runnable() {
            public void run() {
                DownloadData downloadData = getDownload(createdAt);
                result.setResult(downloadData);
            }
        }).start();
        return result;
    }

    @Query("SELECT * FROM downloads WHERE status = :status")
    public abstract List<DownloadData> getDownloadsByStatus(int status);

    @Query("UPDATE downloads SET status = :downloadStatus WHERE _id = :createdAt")
    public abstract void updateDownloadStatus(long createdAt, int downloadStatus);

    /**
     * Matches the row whose _id equals currentCreatedAt and changes only its created_at column,
     * not its _id.
     */
    @Query("UPDATE downloads SET created_at = :newCreatedAt WHERE _id = :currentCreatedAt")
    public abstract void updateDownloadCreatedAt(long currentCreatedAt, long newCreatedAt);

    @Query("UPDATE downloads SET status = :downloadStatus, bytes_read = :bytesRead, bytes_total = :bytesTotal WHERE _id = :createdAt")
    public abstract void updateDownloadStatusAndProgress(long createdAt, int downloadStatus, long bytesRead, long bytesTotal);

    @Query("UPDATE downloads SET status = :downloadStatus, error_code = :errorCode WHERE _id = :createdAt")
    public abstract void updateDownloadStatusAndErrorCode(long createdAt, int downloadStatus, int errorCode);

    @Query("DELETE FROM downloads WHERE _id = :createdAt")
    public abstract void delete(long createdAt);

    @Query("DELETE FROM downloads")
    public abstract void deleteAll();
}
