package at.drei.cloud.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import at.drei.cloud.model.ImageDownloadData;

import java.util.List;

/**
 * Data access for the image_downloads table. A row's _id is the id of the image's node.
 */
@Dao
public interface ImageDownloadDataDao {

    @Query("SELECT * FROM image_downloads WHERE status = :status")
    List<ImageDownloadData> getImageDownloadsByStatus(int status);

    /**
     * Returns null when no row has this _id.
     */
    @Query("SELECT * FROM image_downloads WHERE _id = :id")
    ImageDownloadData getImageDownload(long id);

    /**
     * The LiveData re-queries when the table changes and delivers null while the row is absent.
     */
    @Query("SELECT * FROM image_downloads WHERE _id = :id")
    LiveData<ImageDownloadData> getImageDownloadLiveData(long id);

    /**
     * Uses REPLACE, so a row with the same _id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ImageDownloadData imageDownloadData);

    @Query("UPDATE image_downloads SET status = :status WHERE _id = :id")
    void updateImageDownloadStatus(long id, int status);

    @Query("UPDATE image_downloads SET created_at = :createdAt WHERE _id = :id")
    void updateImageDownloadCreatedAt(long id, long createdAt);

    @Query("UPDATE image_downloads SET status = :status, bytes_read = :bytesRead, bytes_total = :bytesTotal WHERE _id = :id")
    void updateImageDownloadStatusAndProgress(long id, int status, long bytesRead, long bytesTotal);

    @Query("UPDATE image_downloads SET status = :status, error_code = :errorCode WHERE _id = :id")
    void updateImageDownloadStatusAndErrorCode(long id, int status, int errorCode);

    @Query("DELETE FROM image_downloads WHERE _id = :id")
    void delete(long id);

    @Query("DELETE FROM image_downloads")
    void deleteAll();
}
