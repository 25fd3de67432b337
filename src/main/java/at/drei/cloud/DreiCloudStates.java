/*
 * Stores runtime bookkeeping, namely timestamps and sequence counters, in its own private
 * SharedPreferences file, kept apart from the user settings. Timestamp getters default to 0, and
 * the reset methods write 0 back, which reads the same as a missing key. getUploadId,
 * getUploadBatchId and getDownloadId each read a counter, increment it, store it and return it, so
 * every call hands out the next number. The last camera upload id is a plain value set by callers
 * and defaults to -1.
 */
package at.drei.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class DreiCloudStates
{
    // Constants
    private static final String STATE_KEY_BRANDING_UPDATE_TIME = "state_branding_sync_time";
    private static final String STATE_KEY_LOCK_TIME = "state_lock_time";
    private static final String STATE_KEY_LAST_UPLOAD_ID = "state_last_upload_id";
    private static final String STATE_KEY_LAST_UPLOAD_BATCH_ID = "state_last_upload_batch_id";
    private static final String STATE_KEY_LAST_CAMERA_UPLOAD_ID = "state_last_camera_upload_id";
    private static final String STATE_KEY_LAST_DOWNLOAD_ID = "state_last_download_id";
    private static final String STATE_KEY_NODE_SYNC_TIME = "state_node_sync_time";
    private static final String STATE_KEY_APP_REVIEW_NEXT_TIME = "app_review_next_time";

    private static final long STATE_DEFAULT_BRANDING_UPDATE_TIME = 0;
    private static final long STATE_DEFAULT_LOCK_TIME = 0;
    private static final int STATE_DEFAULT_LAST_UPLOAD_ID = 0;
    private static final int STATE_DEFAULT_LAST_UPLOAD_BATCH_ID = 0;
    /**
     * -1 lies below every id that getUploadId returns, since those start at 1.
     */
    private static final int STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID = -1;
    private static final int STATE_DEFAULT_LAST_DOWNLOAD_ID = 0;
    private static final long STATE_DEFAULT_NODE_SYNC_TIME = 0;
    private static final long STATE_DEFAULT_APP_REVIEW_NEXT_TIME = 0;

    // Members
    private DreiCloudApplication mApplication;
    private SharedPreferences mPreferences;

    public DreiCloudStates(DreiCloudApplication application)
    {
        mApplication = application;
        // A named file opened in MODE_PRIVATE, separate from the default preferences used for
        // settings.
        mPreferences = mApplication.getSharedPreferences("at.drei.cloud_states", Context.MODE_PRIVATE);
    }

    public long getBrandingUpdateTime()
    {
        return mPreferences.getLong(STATE_KEY_BRANDING_UPDATE_TIME, STATE_DEFAULT_BRANDING_UPDATE_TIME);
    }

    public void setBrandingUpdateTime(long updateTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_BRANDING_UPDATE_TIME, updateTime);
        editor.apply();
    }

    public void resetBrandingUpdateTime()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Writes 0 instead of removing the key; both read back as the default 0.
        editor.putLong(STATE_KEY_BRANDING_UPDATE_TIME, 0);
        editor.apply();
    }

    public long getLockTime()
    {
        return mPreferences.getLong(STATE_KEY_LOCK_TIME, STATE_DEFAULT_LOCK_TIME);
    }

    public void setLockTime(long lockTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_LOCK_TIME, lockTime);
        editor.apply();
    }

    public long getNodeSyncTime()
    {
        return mPreferences.getLong(STATE_KEY_NODE_SYNC_TIME, STATE_DEFAULT_NODE_SYNC_TIME);
    }

    public void setNodeSyncTime(long updateTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_NODE_SYNC_TIME, updateTime);
        editor.apply();
    }

    public void resetNodeSyncTime()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_NODE_SYNC_TIME, 0);
        editor.apply();
    }

    /**
     * Read, increment, store: with no stored value the first call returns 1, the next 2, and so
     * on. apply updates the in-memory value at once, so the next call sees the new count before it
     * reaches disk. After Integer.MAX_VALUE the int wraps to a negative number.
     */
    public int getUploadId()
    {
    	int uploadId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_ID, STATE_DEFAULT_LAST_UPLOAD_ID);
    	uploadId++;

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(STATE_KEY_LAST_UPLOAD_ID, uploadId);
		editor.apply();

    	return uploadId;
    }

	/**
	 * Same increment-and-store scheme as getUploadId, but with its own counter, so batch ids and
	 * upload ids advance independently.
	 */
	public int getUploadBatchId()
	{
		int uploadBatchId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_BATCH_ID, STATE_DEFAULT_LAST_UPLOAD_BATCH_ID);
		uploadBatchId++;

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(STATE_KEY_LAST_UPLOAD_BATCH_ID, uploadBatchId);
		editor.apply();

		return uploadBatchId;
	}

    public int getLastCameraUploadId()
    {
        return mPreferences.getInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID);
    }

    /**
     * Callers set this value directly; nothing in this class derives or increments it.
     */
    public void setLastCameraUploadId(int uploadId)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, uploadId);
        editor.apply();
    }

    /**
     * Third independent counter, starting at 1 like the upload counters.
     */
    public int getDownloadId()
    {
        int downloadId = mPreferences.getInt(STATE_KEY_LAST_DOWNLOAD_ID, STATE_DEFAULT_LAST_DOWNLOAD_ID);
        downloadId++;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(STATE_KEY_LAST_DOWNLOAD_ID, downloadId);
        editor.apply();

        return downloadId;
    }

    public long getAppReviewNextTime()
    {
        return mPreferences.getLong(STATE_KEY_APP_REVIEW_NEXT_TIME, STATE_DEFAULT_APP_REVIEW_NEXT_TIME);
    }

    public void setAppReviewNextTime(long nextReviewTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_APP_REVIEW_NEXT_TIME, nextReviewTime);
        editor.apply();
    }
}
