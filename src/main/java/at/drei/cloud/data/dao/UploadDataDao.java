/*
 * Declares the reads and writes on stored uploads: single lookup by id, lookup by status, and
 * whole-row or partial updates.
 */
package at.drei.cloud.data.dao;

import at.drei.cloud.model.UploadData;

import java.util.List;

/**
 * data access object for uploads
 */
public interface UploadDataDao {

    UploadData getUpload(long id);

    List<UploadData> getUploadsByStatus(int status);

    void insert(UploadData uploadData);

    void update(UploadData uploadData);

    void updateUploadStatus(long id, int status);

    /**
     * Sets the status and an error code for one upload in a single call.
     */
    void updateUploadStatusAndErrorCode(long id, int status, int code);

    /**
     * Sets the status together with the progress and total counters for one upload.
     */
    void updateUploadStatusAndProgress(long id, int status, long progress, long total);

    void delete(long id);

    void deleteAll();
}
