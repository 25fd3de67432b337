/*
 * Mutable record of one download's state: its id, creation time, integer status, pinned flag and
 * nullable progress and error values, all set and read through plain accessors.
 */
package at.drei.cloud.model;

public class DownloadData {
    private long mId;
    private long mCreatedAt = 0;
    /**
     * Status starts at 0; this class gives the codes no meaning and accepts any int.
     */
    private int mStatus = 0;
    private boolean mIsPinned = false;

    /**
     * Boxed types, so null means "not reported yet" and stays distinct from 0; callers unboxing
     * these into long or int get a NullPointerException on null.
     */
    private Long mBytesRead;
    private Long mBytesTotal;
    private Integer mErrorCode;

    public long getId() {
        return mId;
    }
    public void setId(long value) { this.mId = value; }

    public long getCreatedAt() {
        return mCreatedAt;
    }
    public void setCreatedAt(long value) {
        this.mCreatedAt  = value;
    }

    public int getStatus() {
        return mStatus;
    }
    public void setStatus(int value) {
        this.mStatus  = value;
    }

    public boolean isPinned() {
        return mIsPinned;
    }
    /**
     * The setter is named setIsPinned while the getter is isPinned, which matters to code that
     * looks accessors up by name.
     */
    public void setIsPinned(boolean value) { this.mIsPinned = value; }

    public Long getBytesRead() {
        return mBytesRead;
    }
    public void setBytesRead(Long value) { this.mBytesRead = value; }

    public Long getBytesTotal() {
        return mBytesTotal;
    }
    public void setBytesTotal(Long value) { this.mBytesTotal = value; }

    public Integer getErrorCode() {
        return mErrorCode;
    }
    public void setErrorCode(Integer value) {
        this.mErrorCode = value;
    }
}
