// Stand-in for the file-storage SDK's account API (reached through PelladexClient.account()): the user's account, key pairs and profile attributes.
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexApiCode;
import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexCryptoCode;
import com.pelladex.sdk.error.PelladexCryptoException;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexNetIOException;
import com.pelladex.sdk.internal.Json;
import com.pelladex.sdk.internal.Rest;
import com.pelladex.sdk.internal.crypto.Crypto;
import com.pelladex.sdk.model.UserAccount;
import com.pelladex.sdk.model.UserKeyPairAlgorithm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Account {

    private final PelladexClient mClient;
    private final Rest mRest;

    Account(PelladexClient client) {
        mClient = client;
        mRest = client.rest();
    }

    public UserAccount getUserAccount() throws PelladexException {
        return new UserAccount(mRest.getJson(mRest.url("api/v4/user/account").build()));
    }

    /** Tries to unlock the user's private key of the version with the password. */
    public boolean checkUserKeyPairPassword(UserKeyPairAlgorithm.Version version, String password)
            throws PelladexException {
        if (version == null || password == null) {
            return false;
        }
        JSONObject keyPair = mClient.keyPair(version.getValue());
        try {
            Crypto.decryptPrivateKey(keyPair.optString("privateKey"), password);
            return true;
        } catch (PelladexCryptoException e) {
            return false;
        }
    }

    /** The versions of the user's key pairs, in the server's order. */
    public List<UserKeyPairAlgorithm.Version> getUserKeyPairAlgorithmVersions() throws PelladexException {
        JSONArray keyPairs = mRest.getJsonArray(mRest.url("api/v4/user/account/keypairs").build());
        List<UserKeyPairAlgorithm.Version> versions = new ArrayList<>();
        for (int i = 0; i < keyPairs.length(); i++) {
            UserKeyPairAlgorithm.Version version =
                    UserKeyPairAlgorithm.Version.getByValue(keyPairs.optJSONObject(i).optString("version"));
            if (version != null) {
                versions.add(version);
            }
        }
        return versions;
    }

    /** Makes a key pair of the version, locks its private key with the encryption password and stores it. */
    public void setUserKeyPair(UserKeyPairAlgorithm.Version version) throws PelladexException {
        String password = mClient.getEncryptionPassword();
        if (password == null) {
            throw new PelladexCryptoException(PelladexCryptoCode.INVALID_PASSWORD_ERROR, null);
        }
        String[] keyPair = Crypto.generateKeyPair(password);
        JSONObject body = new JSONObject();
        Json.put(body, "version", version.getValue());
        Json.put(body, "publicKey", keyPair[0]);
        Json.put(body, "privateKey", keyPair[1]);
        mRest.sendJson("POST", mRest.url("api/v4/user/account/keypair").build(), body);
    }

    /** Null when the attribute is not set. */
    public String getUserProfileAttribute(String key) throws PelladexException {
        JSONArray items = mRest.getJson(mRest.url("api/v4/user/profileAttributes").build()).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (key.equals(item.optString("key"))) {
                return Json.string(item, "value");
            }
        }
        return null;
    }

    /** A null value removes the attribute. */
    public void setUserProfileAttribute(String key, String value) throws PelladexNetIOException, PelladexApiException {
        try {
            if (value == null) {
                mRest.delete(mRest.url("api/v4/user/profileAttributes").addPathSegment(key).build());
            } else {
                JSONObject item = Json.put(Json.put(new JSONObject(), "key", key), "value", value);
                JSONObject body = Json.put(new JSONObject(), "items", new JSONArray().put(item));
                mRest.sendJson("PUT", mRest.url("api/v4/user/profileAttributes").build(), body);
            }
        } catch (PelladexNetIOException | PelladexApiException e) {
            throw e;
        } catch (PelladexException e) {
            throw new PelladexApiException(PelladexApiCode.SERVER_UNKNOWN_ERROR, e.getMessage());
        }
    }
}
