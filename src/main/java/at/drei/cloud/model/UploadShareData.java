/*
 * Share record that Android can pass between components as a Parcelable. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and the static CREATOR hands each
 * parcel to that constructor. Nullable numbers travel as a presence byte followed by the value
 * only when it is present, while booleans travel as one byte each. Any field that is added or
 * reordered must change both methods in step, or every later field is read from the wrong offset.
 */
package at.drei.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class UploadShareData implements Parcelable {

    private long mId = 0L;

    private long mNodeId = 0L;

    private String mNodePath;

    private String mName;

    private String mNotes = "";

    private Date mCreatedAt = null;

    private Date mExpireAt = null;

    /**
     * Optional limits are boxed, so null means no value was set, and null survives a parcel round
     * trip.
     */
    private Integer mFilesExpirePeriod = null;

    private String mAccessKey = "";

    private Integer mMaxUploads = null;

    private int mCurrentUploads = 0;

    private Long mMaxQuota = null;

    private boolean mIsProtected = false;

    private boolean mIsEncrypted = false;

    public UploadShareData() {
    }

    /**
     * Used only by CREATOR, and the parcel must be positioned at data that writeToParcel wrote.
     */
    private UploadShareData(Parcel in) {
        mId = in.readLong();
        mNodeId = in.readLong();
        mNodePath = in.readString();
        mName = in.readString();
        mNotes = in.readString();
        mCreatedAt = (Date) in.readSerializable();
        mExpireAt = (Date) in.readSerializable();
        // A presence byte of 0 means the writer had null and sent no value, so nothing more is
        // read for this field.
        if (in.readByte() == 0) {
            mFilesExpirePeriod = null;
        } else {
            mFilesExpirePeriod = in.readInt();
        }
        mAccessKey = in.readString();
        if (in.readByte() == 0) {
            mMaxUploads = null;
        } else {
            mMaxUploads = in.readInt();
        }
        mCurrentUploads = in.readInt();
        if (in.readByte() == 0) {
            mMaxQuota = null;
        } else {
            mMaxQuota = in.readLong();
        }
        // Any non-zero byte counts as true, which matches the 1 that the writer sends for true.
        mIsProtected = in.readByte() != 0;
        mIsEncrypted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mNodeId);
        dest.writeString(mNodePath);
        dest.writeString(mName);
        dest.writeString(mNotes);
        // Dates go through Java serialization, which carries a null date back as null.
        dest.writeSerializable(mCreatedAt);
        dest.writeSerializable(mExpireAt);
        if (mFilesExpirePeriod == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mFilesExpirePeriod);
        }
        dest.writeString(mAccessKey);
        // For example, an mMaxUploads of 5 writes byte 1 and then int 5, while null writes only
        // byte 0, which the parcel constructor turns back into null.
        if (mMaxUploads == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mMaxUploads);
        }
        dest.writeInt(mCurrentUploads);
        if (mMaxQuota == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(mMaxQuota);
        }
        dest.writeByte((byte) (mIsProtected ? 1 : 0));
        dest.writeByte((byte) (mIsEncrypted ? 1 : 0));
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public void setNodeId(long nodeId) {
        mNodeId = nodeId;
    }

    public String getNodePath() {
        return mNodePath;
    }

    public void setNodePath(String nodePath) {
        mNodePath = nodePath;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getExpireAt() {
        return mExpireAt;
    }

    public void setExpireAt(Date expireAt) {
        mExpireAt = expireAt;
    }

    public Integer getFilesExpirePeriod() {
        return mFilesExpirePeriod;
    }

    public void setFilesExpirePeriod(Integer filesExpirePeriod) {
        mFilesExpirePeriod = filesExpirePeriod;
    }

    public String getAccessKey() {
        return mAccessKey;
    }

    public void setAccessKey(String accessKey) {
        mAccessKey = accessKey;
    }

    public Integer getMaxUploads() {
        return mMaxUploads;
    }

    public void setMaxUploads(Integer maxUploads) {
        mMaxUploads = maxUploads;
    }

    public int getCurrentUploads() {
        return mCurrentUploads;
    }

    /**
     * Takes an Integer but stores an int, so passing null throws NullPointerException while
     * unboxing.
     */
    public void setCurrentUploads(Integer currentUploads) {
        mCurrentUploads = currentUploads;
    }

    public Long getMaxQuota() {
        return mMaxQuota;
    }

    public void setMaxQuota(Long maxQuota) {
        mMaxQuota = maxQuota;
    }

    public boolean isProtected() {
        return mIsProtected;
    }

    public void setIsProtected(boolean isProtected) {
        mIsProtected = isProtected;
    }

    public boolean isIsEncrypted() {
        return mIsEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        mIsEncrypted = isEncrypted;
    }

    /**
     * Required by Parcelable. Android uses it to rebuild single instances and arrays of them from
     * a parcel.
     */
    public static final Creator<UploadShareData> CREATOR = new Creator<UploadShareData>() {

        @Override
        public UploadShareData createFromParcel(Parcel in) {
            return new UploadShareData(in);
        }

        @Override
        public UploadShareData[] newArray(int size) {
            return new UploadShareData[size];
        }

    };

}
