/*
 * Mutable record of one image transfer's state: id, creation time, integer status and nullable
 * byte counters and error code, read and written through plain accessors.
 */
package at.drei.cloud.model;

public class ImageDownloadData {
    private long mId;
    private long mCreatedAt = 0;
    /**
     * Status starts at 0; this class assigns no meaning to any code.
     */
    private int mStatus = 0;

    /**
     * Boxed Long, so null, meaning no count reported yet, is kept apart from 0; unboxing null
     * throws.
     */
    private Long mBytesSend;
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

    public Long getBytesSend() {
        return mBytesSend;
    }
    public void setBytesSend(Long value) { this.mBytesSend = value; }

    public Long getBytesTotal() {
        return mBytesTotal;
    }
    public void setBytesTotal(Long value) { this.mBytesTotal = value; }

    /**
     * Null when no error code has been set, so callers must check before unboxing to int.
     */
    public Integer getErrorCode() {
        return mErrorCode;
    }
    public void setErrorCode(Integer value) {
        this.mErrorCode = value;
    }
}
