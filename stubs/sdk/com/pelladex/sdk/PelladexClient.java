// Stand-in for com.pelladex.sdk.PelladexClient of the file-storage SDK: the signed-in client of the stand-in server.
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexApiCode;
import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexCryptoCode;
import com.pelladex.sdk.error.PelladexCryptoException;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOException;
import com.pelladex.sdk.internal.Rest;
import com.pelladex.sdk.internal.crypto.Crypto;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.json.JSONObject;

import java.net.URL;

/**
 * Built through its Builder, which checks that the server speaks API version 4. The tokens may be
 * refreshed during any call; getAuth() returns the ones held now. The encryption password unlocks
 * the user's private key for encrypted rooms.
 */
public class PelladexClient {

    private static final int MIN_API_MAJOR_VERSION = 4;

    private final Rest mRest;
    private final Nodes mNodes;
    private final Account mAccount;
    private final Server mServer;
    private final Shares mShares;
    private final Users mUsers;
    private volatile String mEncryptionPassword;

    private String mUnlockedVersion;
    private String mUnlockedPassword;
    private AsymmetricKeyParameter mUnlockedKey;

    PelladexClient(Rest rest, String encryptionPassword) {
        mRest = rest;
        mEncryptionPassword = encryptionPassword;
        mNodes = new Nodes(this);
        mAccount = new Account(this);
        mServer = new Server(this);
        mShares = new Shares(this);
        mUsers = new Users(this);
    }

    public Nodes nodes() {
        return mNodes;
    }

    public Account account() {
        return mAccount;
    }

    public Server server() {
        return mServer;
    }

    public Shares shares() {
        return mShares;
    }

    public Users users() {
        return mUsers;
    }

    public PelladexAuth getAuth() {
        return mRest.getAuth();
    }

    /** Asks the server whether the tokens are good, refreshing them if needed. */
    public void checkAuthValid() throws PelladexException {
        mRest.getJson(mRest.url("api/v4/user/ping").build());
    }

    public void setEncryptionPassword(String password) {
        mEncryptionPassword = password;
    }

    // For the API classes of this package

    Rest rest() {
        return mRest;
    }

    String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    /** The user's key pair of the version (SERVER_USER_KEY_PAIR_NOT_FOUND when there is none). */
    JSONObject keyPair(String version) throws PelladexException {
        return mRest.getJson(mRest.url("api/v4/user/account/keypair").addQueryParameter("version", version).build());
    }

    /** The user's private key, unlocked with the encryption password; kept while the password stays. */
    synchronized AsymmetricKeyParameter privateKey(String version) throws PelladexException {
        String password = mEncryptionPassword;
        if (password == null) {
            throw new PelladexCryptoException(PelladexCryptoCode.INVALID_PASSWORD_ERROR, null);
        }
        if (mUnlockedKey == null || !version.equals(mUnlockedVersion) || !password.equals(mUnlockedPassword)) {
            mUnlockedKey = Crypto.decryptPrivateKey(keyPair(version).optString("privateKey"), password);
            mUnlockedVersion = version;
            mUnlockedPassword = password;
        }
        return mUnlockedKey;
    }

    public static class Builder {

        private final URL mServerUrl;
        private PelladexAuth mAuth;
        private String mEncryptionPassword;
        private PelladexHttpConfig mHttpConfig;
        private Log mLog;

        public Builder(URL serverUrl) {
            mServerUrl = serverUrl;
        }

        public Builder auth(PelladexAuth auth) {
            mAuth = auth;
            return this;
        }

        public Builder encryptionPassword(String password) {
            mEncryptionPassword = password;
            return this;
        }

        public Builder httpConfig(PelladexHttpConfig config) {
            mHttpConfig = config;
            return this;
        }

        public Builder log(Log log) {
            mLog = log;
            return this;
        }

        /** Contacts the server: an API older than version 4 gives API_VERSION_NOT_SUPPORTED. */
        public PelladexClient build() throws PelladexNetIOException, PelladexApiException {
            Rest rest = new Rest(mServerUrl, mHttpConfig, mLog, mAuth);
            String version;
            try {
                JSONObject info = rest.getPublicJson(rest.url("api/v4/public/software/version").build());
                version = info != null ? info.optString("restApiVersion", "") : "";
            } catch (PelladexNetIOException | PelladexApiException e) {
                throw e;
            } catch (PelladexException e) {
                throw new PelladexApiException(PelladexApiCode.SERVER_UNKNOWN_ERROR, e.getMessage());
            }
            int major;
            try {
                major = Integer.parseInt(version.split("\\.")[0]);
            } catch (NumberFormatException e) {
                major = 0;
            }
            if (major < MIN_API_MAJOR_VERSION) {
                throw new PelladexApiException(PelladexApiCode.API_VERSION_NOT_SUPPORTED,
                        "The server's API version '" + version + "' is not supported.");
            }
            return new PelladexClient(rest, mEncryptionPassword);
        }
    }
}
