package at.drei.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One node on a path, from the top of the tree downwards. It carries only what is needed to walk
 * the path, and is parcelable so that a list of them fits into a broadcast.
 */
public class PathNodeData implements Parcelable {

    private long mId;

    /**
     * Node type value, e.g. "room", "folder" or "file".
     */
    private String mType;

    private String mName;

    private String mExtension;

    public PathNodeData() {
    }

    protected PathNodeData(Parcel in) {
        mId = in.readLong();
        mType = in.readString();
        mName = in.readString();
        mExtension = in.readString();
    }

    public static final Creator<PathNodeData> CREATOR = new Creator<PathNodeData>() {
        @Override
        public PathNodeData createFromParcel(Parcel in) {
            return new PathNodeData(in);
        }

        @Override
        public PathNodeData[] newArray(int size) {
            return new PathNodeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeLong(mId);
        dest.writeString(mType);
        dest.writeString(mName);
        dest.writeString(mExtension);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

}
