package at.drei.cloud.model;

/**
 * A file kept on the device for a node: its id is the node's id, and the server version tells
 * whether the local copy is still current.
 */
public class FileData {

    private long mId;

    private String mPath;

    private String mName;

    private String mExtension;

    private long mServerVersion = 0;

    private String mHash;

    public FileData() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public long getServerVersion() {
        return mServerVersion;
    }

    public void setServerVersion(long serverVersion) {
        mServerVersion = serverVersion;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

}
