/*
 * Describes one download share of a node, with its path, name, notes, dates, access key, download
 * limit and counters, protection and encryption flags. It implements Parcelable so it can travel
 * between Android components: writeToParcel flattens the fields in a fixed order, and CREATOR
 * rebuilds an instance through the private Parcel constructor, which reads them back in that same
 * order. The public no-argument constructor leaves every field at its declared default.
 */
package at.drei.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DownloadShareData implements Parcelable {
    private long mId = 0;
    private long mNodeId = 0;
    private String mNodePath;
    private String mName;
    /**
     * Notes and access key default to an empty string rather than null, unlike mNodePath and
     * mName, which start as null.
     */
    private String mNotes = "";
    private Date mCreatedAt = null;
    private Date mExpireAt = null;
    private String mAccessKey = "";
    /**
     * Nullable on purpose, so "no value" stays apart from 0; the parcel code keeps this apart with
     * a presence byte.
     */
    private Integer mMaxDownloads = null;
    /**
     * Counts as a plain int starting at 0; no check here ties it to mMaxDownloads.
     */
    private int mCurrentDownloads = 0;
    private boolean mIsProtected = false;
    private boolean mIsEncrypted = false;

    public DownloadShareData() {
    }

    public long getId() {
        return mId;
    }
    public void setId(long value) {
        mId = value;
    }

    public long getNodeId() {
        return mNodeId;
    }
    public void setNodeId(long value) {
        mNodeId = value;
    }

    public String getNodePath() {
        return mNodePath;
    }
    public void setNodePath(String value) {
        mNodePath = value;
    }

    public String getName() {
        return mName;
    }
    public void setName(String value) {
        mName = value;
    }

    public String getNotes() {
        return mNotes;
    }
    public void setNotes(String value) {
        mNotes = value;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }
    public void setCreatedAt(Date value) { mCreatedAt = value; }

    public Date getExpireAt() {
        return mExpireAt;
    }
    public void setExpireAt(Date value) {
        mExpireAt = value;
    }

    public String getAccessKey() {
        return mAccessKey;
    }
    public void setAccessKey(String value) { mAccessKey = value; }

    public Integer getMaxDownloads() {
        return mMaxDownloads;
    }
    public void setMaxDownloads(Integer value) {
        mMaxDownloads = value;
    }

    public int getCurrentDownloads() {
        return mCurrentDownloads;
    }
    public void setCurrentDownloads(int value) {
        mCurrentDownloads = value;
    }

    public boolean isProtected() {
        return mIsProtected;
    }
    public void setIsProtected(boolean value) {
        mIsProtected = value;
    }

    public boolean isIsEncrypted() {
        return mIsEncrypted;
    }
    public void setIsEncrypted(boolean value) { mIsEncrypted = value; }

    // parcelable

    private DownloadShareData(Parcel parcel) {
        // Reads must match writeToParcel field for field and type for type; swapping or inserting
        // one read shifts every later value and corrupts the rebuilt object.
        mId = parcel.readLong();
        mNodeId = parcel.readLong();
        mNodePath = parcel.readString();
        mName = parcel.readString();
        mNotes = parcel.readString();
        // Dates go through readSerializable and are cast back to Date; a null written by
        // writeSerializable comes back as null.
        mCreatedAt = (Date)parcel.readSerializable();
        mExpireAt = (Date)parcel.readSerializable();
        mAccessKey = parcel.readString();
        // A leading byte of 0 means no limit value was written, so no int follows; any other byte
        // means one int comes next.
        if (parcel.readByte() == 0) {
            mMaxDownloads = null;
        } else {
            mMaxDownloads = parcel.readInt();
        }
        mCurrentDownloads = parcel.readInt();
        // Booleans travel as single bytes, and any nonzero byte is read back as true.
        mIsProtected = parcel.readByte() != 0;
        mIsEncrypted = parcel.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mNodeId);
        dest.writeString(mNodePath);
        dest.writeString(mName);
        dest.writeString(mNotes);
        dest.writeSerializable(mCreatedAt);
        dest.writeSerializable(mExpireAt);
        dest.writeString(mAccessKey);
        // For example, mMaxDownloads = 5 writes the byte 1 then the int 5, while null writes only
        // the byte 0, which is what the constructor's branch expects.
        if (mMaxDownloads == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeInt(mMaxDownloads);
        }
        dest.writeInt(mCurrentDownloads);
        // Writes true as 1 and false as 0 to match the byte checks in the constructor.
        dest.writeByte((byte)(mIsProtected ? 1 : 0));
        dest.writeByte((byte)(mIsEncrypted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel instances; createFromParcel
     * hands the parcel to the private constructor, and newArray only sizes an empty array.
     */
    public static final Creator<DownloadShareData> CREATOR = new Creator<DownloadShareData>() {
        @Override
        public DownloadShareData createFromParcel(Parcel in) {
            return new DownloadShareData(in);
        }

        @Override
        public DownloadShareData[] newArray(int size) {
            return new DownloadShareData[size];
        }
    };
}
