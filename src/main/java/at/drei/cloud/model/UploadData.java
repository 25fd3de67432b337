/*
 * Mutable record of one upload: the batch and parent it belongs to, the source URI and name, a
 * classification, a status, and optional progress and error values. It only stores and returns
 * fields. What the status and classification numbers mean is set by the code that uses the record.
 */
package at.drei.cloud.model;

public class UploadData {

    private long mId;

    private long mBatchId;

    private long mParentId;

    private String mFileUri;

    private String mName;

    private int mClassification;

    /**
     * Status starts at 0 for a freshly built record.
     */
    private int mStatus = 0;

    /**
     * Byte counts and the error code are boxed, so null can mean not yet known. Unboxing a null
     * from their getters throws NullPointerException, so callers must check for null before doing
     * arithmetic.
     */
    private Long mBytesTotal;

    private Long mBytesSend;

    private Integer mErrorCode;

    public UploadData() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getBatchId() {
        return mBatchId;
    }

    public void setBatchId(long batchId) {
        mBatchId = batchId;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getClassification() {
        return mClassification;
    }

    public void setClassification(int classification) {
        mClassification = classification;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public Long getBytesSend() {
        return mBytesSend;
    }

    public void setBytesSend(Long bytesSend) {
        mBytesSend = bytesSend;
    }

    public Long getBytesTotal() {
        return mBytesTotal;
    }

    public void setBytesTotal(Long bytesTotal) {
        mBytesTotal = bytesTotal;
    }

    public Integer getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(Integer errorCode) {
        mErrorCode = errorCode;
    }

}
