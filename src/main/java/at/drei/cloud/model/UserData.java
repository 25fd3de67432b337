package at.drei.cloud.model;

/**
 * Local copy of the signed-in user's account. The id is the user's id on the server, so the
 * single row of the user table is not stored under a fixed id.
 */
public class UserData {

    private long mId;

    private String mFirstName;

    private String mLastName;

    private String mUsername;

    private String mEMail;

    private boolean mHasEncryptionEnabled = false;

    private String mAvatarUuid;

    /**
     * Time in milliseconds after which the NPS survey may be shown again.
     */
    private long mNpmNextDisplayAt = 0;

    public UserData() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getEMail() {
        return mEMail;
    }

    public void setEMail(String eMail) {
        mEMail = eMail;
    }

    public boolean hasEncryptionEnabled() {
        return mHasEncryptionEnabled;
    }

    public void setHasEncryptionEnabled(boolean hasEncryptionEnabled) {
        mHasEncryptionEnabled = hasEncryptionEnabled;
    }

    public String getAvatarUuid() {
        return mAvatarUuid;
    }

    public void setAvatarUuid(String avatarUuid) {
        mAvatarUuid = avatarUuid;
    }

    public long getNpmNextDisplayAt() {
        return mNpmNextDisplayAt;
    }

    public void setNpmNextDisplayAt(long npmNextDisplayAt) {
        mNpmNextDisplayAt = npmNextDisplayAt;
    }

}
