/*
 * Pairs a node id with a display name and implements Parcelable so items can travel in Bundles and
 * Intents. writeToParcel and the Parcel constructor must read and write the same fields in the
 * same order. CREATOR is the hook the platform uses to rebuild items from a Parcel.
 */
package at.drei.cloud.media;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayListItem implements Parcelable {

    private long nodeId;
    private String name;

    public PlayListItem(long nodeId, String name) {
        this.nodeId = nodeId;
        this.name = name;
    }

    protected PlayListItem(Parcel in) {
        nodeId = in.readLong();
        name = in.readString();
    }

    public static final Creator<PlayListItem> CREATOR = new Creator<PlayListItem>() {
        @Override
        public PlayListItem createFromParcel(Parcel in) {
            return new PlayListItem(in);
        }

        @Override
        public PlayListItem[] newArray(int size) {
            return new PlayListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order, a long and then a string, must match the reads in the Parcel constructor.
        dest.writeLong(nodeId);
        dest.writeString(name);
    }

    public long getNodeId() {
        return nodeId;
    }

    public String getName() {
        return name;
    }

}
