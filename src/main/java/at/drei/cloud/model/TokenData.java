package at.drei.cloud.model;

/**
 * OAuth tokens of the signed-in user. Every new instance starts with id ID, the row that
 * TokenDataDao reads and deletes.
 */
public class TokenData {

    public static final long ID = 1L;

    private long mId = ID;

    private String mAccessToken;

    private String mRefreshToken;

    public TokenData() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

}
