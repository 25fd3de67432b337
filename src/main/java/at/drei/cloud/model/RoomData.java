/*
 * Mutable record of one room: id, name, client and server versions, nullable parent reference and
 * the same ten permission flags as NodeData, each with a plain getter and setter and no checks.
 */
package at.drei.cloud.model;

public class RoomData {
    private long mId;
    private String mName;
    /**
     * Both versions start at 0 and are stored independently; nothing here compares them.
     */
    private long mClientVersion = 0;
    private long mServerVersion = 0;
    /**
     * Boxed so a missing parent stays null rather than 0; unboxing getParentId's null result into
     * long throws.
     */
    private Long mParentId;
    /**
     * Parent path is a free string and is not checked against mParentId.
     */
    private String mParentPath;
    /**
     * All permission flags default to false, so an unfilled room grants no action.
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

    public long getId() {
        return mId;
    }
    public void setId(long value) {
        this.mId = value;
    }

    public String getName() {
        return mName;
    }
    public void setName(String value) {
        this.mName = value;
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
     * May return null when no parent was set.
     */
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

    /**
     * Each permission getter returns its stored flag as set, with no relation enforced between
     * flags; for example, manage can be true while readNode stays false.
     */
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

    /**
     * The three recycle-bin flags are independent of one another, so read, restore and delete can
     * be granted separately.
     */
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
    /**
     * Like every setter here, this overwrites the flag with no check against the other
     * permissions.
     */
    public void setDeleteRecycleBin(boolean value) { this.mDeleteRecycleBin = value; }
}
