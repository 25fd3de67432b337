/*
 * Mutable holder for server-wide settings: a version string and two share expiration periods, plus
 * an id that starts at the shared constant ID. Nothing here checks values, and each setter stores
 * whatever it is given.
 */
package at.drei.cloud.model;

public class ServerData {

    public static final long ID = 1L;

    private long mId = ID;

    private String mVersion;

    /**
     * Both periods start at 28 and keep that value until the matching setter runs.
     */
    private int mDefaultDownShareExpirationPeriod = 28;

    private int mDefaultUpShareExpirationPeriod = 28;

    public ServerData() {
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

    public int getDefaultDownShareExpirationPeriod() {
        return mDefaultDownShareExpirationPeriod;
    }

    public void setDefaultDownShareExpirationPeriod(int defaultDownShareExpirationPeriod) {
        mDefaultDownShareExpirationPeriod = defaultDownShareExpirationPeriod;
    }

    public int getDefaultUpShareExpirationPeriod() {
        return mDefaultUpShareExpirationPeriod;
    }

    public void setDefaultUpShareExpirationPeriod(int defaultUpShareExpirationPeriod) {
        mDefaultUpShareExpirationPeriod = defaultUpShareExpirationPeriod;
    }

}
