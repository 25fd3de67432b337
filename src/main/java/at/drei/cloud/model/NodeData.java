/*
 * Mutable record of one node: identity, type, name, size, client and server versions, parent
 * reference, audit strings, notes, encryption and favorite flags, share counts, ten permission
 * flags and three local status codes. Every value is set and read through a plain accessor with no
 * checking or derived logic, so a caller has to fill whatever fields it later relies on. The
 * nullable boxed fields keep "unknown" apart from zero.
 */
package at.drei.cloud.model;

public class NodeData {
    private long mId;
    /**
     * Type is a free string; nothing here limits it to known values.
     */
    private String mType;
    private String mName;
    private String mExtension;
    /**
     * Size starts at 0; no unit or range is enforced here.
     */
    private long mSize = 0;
    /**
     * Both versions start at 0 and are stored independently; this class never compares them.
     */
    private long mClientVersion = 0;
    private long mServerVersion = 0;
    /**
     * Boxed Integer, so null means no count known, as opposed to zero children.
     */
    private Integer mCountChildren;
    /**
     * Null parent id is kept apart from 0; getParentId may return null, and unboxing that into
     * long throws a NullPointerException.
     */
    private Long mParentId;
    private String mParentPath;
    private String mHash;
    /**
     * Created and changed times are stored as raw strings and are never parsed here, so their
     * format is whatever the caller supplies.
     */
    private String mCreatedAt;
    private String mCreatedBy;
    private String mChangedAt;
    private String mChangedBy;
    private boolean mIsEncrypted = false;
    /**
     * Nullable Integer; null means no classification was set.
     */
    private Integer mClassification;
    private String mNotes;
    private boolean mIsFavorite = false;
    /**
     * Share counts are nullable, so null stays distinct from a known count of 0.
     */
    private Integer mCountUploadShares;
    private Integer mCountDownloadShares;
    /**
     * The ten permission flags all default to false, so a node built without setting them grants
     * no action until the setters run.
     */
    private boolean mManage = false;
    private boolean mReadNode = false;
    private boolean mCreateNode = false;
    private boolean mChangeNode = false;
    private boolean mDeleteNode = false;
    private boolean mManageUlShare = false;
    private boolean mManageDlShare = false;
    private boolean mReadRecycleBin = false;
    private boolean mRestoreRecycleBin = false;
    private boolean mDeleteRecycleBin = false;

    /**
     * The three local status codes all start at 0, and any int is accepted.
     */
    private int mDownloadStatus = 0;
    private int mThumbnailStatus = 0;
    private int mPreviewStatus = 0;

    public long getId() {
        return mId;
    }
    public void setId(long value) {
        this.mId = value;
    }

    public String getType() {
        return mType;
    }
    public void setType(String value) {
        this.mType = value;
    }

    public String getName() {
        return mName;
    }
    public void setName(String value) {
        this.mName = value;
    }

    public String getExtension() {
        return mExtension;
    }
    public void setExtension(String value) { this.mExtension = value; }

    public long getSize() {
        return mSize;
    }
    public void setSize(long value) {
        this.mSize = value;
    }

    public long getClientVersion() {
        return mClientVersion;
    }
    public void setClientVersion(long value) {
        this.mClientVersion = value;
    }

    public long getServerVersion() {
        return mServerVersion;
    }
    public void setServerVersion(long value) {
        this.mServerVersion = value;
    }

    /**
     * May return null when the child count is unknown; check before unboxing.
     */
    public Integer getCountChildren() {
        return mCountChildren;
    }
    public void setCountChildren(Integer value) { this.mCountChildren = value; }

    public Long getParentId() {
        return mParentId;
    }
    public void setParentId(Long value) {
        this.mParentId = value;
    }

    public String getParentPath() {
        return mParentPath;
    }
    public void setParentPath(String value) {
        this.mParentPath = value;
    }

    public String getHash() {
        return mHash;
    }
    public void setHash(String value) {
        this.mHash = value;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }
    public void setCreatedAt(String value) {
        this.mCreatedAt = value;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }
    public void setCreatedBy(String value) {
        this.mCreatedBy = value;
    }

    public String getChangedAt() {
        return mChangedAt;
    }
    public void setChangedAt(String value) { this.mChangedAt = value; }

    public String getChangedBy() {
        return mChangedBy;
    }
    public void setChangedBy(String value) {
        this.mChangedBy = value;
    }

    public Integer getClassification() {
        return mClassification;
    }
    public void setClassification(Integer value) { this.mClassification = value; }

    public String getNotes() {
        return mNotes;
    }
    public void setNotes(String value) {
        this.mNotes = value;
    }

    public boolean isEncrypted() {
        return mIsEncrypted;
    }
    public void setIsEncrypted(boolean value) { this.mIsEncrypted = value; }

    public boolean isFavorite() {
        return mIsFavorite;
    }
    public void setIsFavorite(boolean value) { this.mIsFavorite = value; }

    /**
     * Both share-count getters may return null, so unbox them only after a null check.
     */
    public Integer getCountUploadShares() {
        return mCountUploadShares;
    }
    public void setCountUploadShares(Integer value) { this.mCountUploadShares = value; }

    public Integer getCountDownloadShares() {
        return mCountDownloadShares;
    }
    public void setCountDownloadShares(Integer value) { this.mCountDownloadShares = value; }

    public boolean isManage() {
        return mManage;
    }
    public void setManage(boolean value) { this.mManage = value; }

    public boolean isReadNode() {
        return mReadNode;
    }
    public void setReadNode(boolean value) { this.mReadNode = value; }

    public boolean isCreateNode() {
        return mCreateNode;
    }
    public void setCreateNode(boolean value) { this.mCreateNode = value; }

    public boolean isChangeNode() {
        return mChangeNode;
    }
    public void setChangeNode(boolean value) { this.mChangeNode = value; }

    public boolean isDeleteNode() {
        return mDeleteNode;
    }
    public void setDeleteNode(boolean value) { this.mDeleteNode = value; }

    public boolean isManageUlShare() {
        return mManageUlShare;
    }
    public void setManageUlShare(boolean value) { this.mManageUlShare = value; }

    public boolean isManageDlShare() {
        return mManageDlShare;
    }
    public void setManageDlShare(boolean value) { this.mManageDlShare = value; }

    public boolean isReadRecycleBin() {
        return mReadRecycleBin;
    }
    public void setReadRecycleBin(boolean value) { this.mReadRecycleBin = value; }

    public boolean isRestoreRecycleBin() {
        return mRestoreRecycleBin;
    }
    public void setRestoreRecycleBin(boolean value) { this.mRestoreRecycleBin = value; }

    public boolean isDeleteRecycleBin() {
        return mDeleteRecycleBin;
    }
    public void setDeleteRecycleBin(boolean value) { this.mDeleteRecycleBin = value; }

    /**
     * Returns the stored download status code unchanged; the meaning of each code lies outside
     * this class.
     */
    public int getDownloadStatus() {
        return mDownloadStatus;
    }
    public void setDownloadStatus(int value) { this.mDownloadStatus = value; }

    public int getThumbnailStatus() {
        return mThumbnailStatus;
    }
    public void setThumbnailStatus(int value) { this.mThumbnailStatus = value; }

    /**
     * Like the other two status getters, this returns 0 until setPreviewStatus is called.
     */
    public int getPreviewStatus() {
        return mPreviewStatus;
    }
    public void setPreviewStatus(int value) { this.mPreviewStatus = value; }
}
