package at.drei.cloud.model;

/**
 * Encryption password of the user's key pair and the key pair version it belongs to. Every new
 * instance starts with id ID, the row that EncryptionDataDao reads and deletes.
 */
public class EncryptionData {

    public static final long ID = 1L;

    private long mId = ID;

    /**
     * Value of the key pair algorithm version, e.g. "A".
     */
    private String mVersion;

    private String mPassword;

    public EncryptionData() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

}
