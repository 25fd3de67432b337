// Stand-in for the file-storage SDK's shares API (reached through PelladexClient.shares()): download and upload shares.
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.filter.GetUploadSharesFilter;
import com.pelladex.sdk.internal.Json;
import com.pelladex.sdk.internal.Rest;
import com.pelladex.sdk.internal.crypto.Crypto;
import com.pelladex.sdk.model.CreateDownloadShareRequest;
import com.pelladex.sdk.model.CreateUploadShareRequest;
import com.pelladex.sdk.model.DownloadShare;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeType;
import com.pelladex.sdk.model.UploadShare;
import com.pelladex.sdk.model.UploadShareList;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;

public class Shares {

    private final PelladexClient mClient;
    private final Rest mRest;

    Shares(PelladexClient client) {
        mClient = client;
        mRest = client.rest();
    }

    /**
     * For a file in an encrypted room with an encryption password, the share gets its own key
     * pair, locked with that password, and the file key wrapped for it.
     */
    public DownloadShare createDownloadShare(CreateDownloadShareRequest request) throws PelladexException {
        JSONObject body = copy(request.toJson());
        long nodeId = body.optLong("nodeId");
        String sharePassword = request.getEncryptionPassword();
        if (sharePassword != null) {
            Node node = mClient.nodes().getNode(nodeId);
            if (node.isEncrypted() && node.getType() == NodeType.FILE) {
                JSONObject own = mRest.getJson(mRest.url("api/v4/nodes/files/" + nodeId + "/user_file_key").build());
                byte[] fileKey = Crypto.unwrapKey(own.optString("key"), mClient.privateKey(own.optString("version")));
                String[] shareKeyPair = Crypto.generateKeyPair(sharePassword);
                JSONObject keyPair = new JSONObject();
                Json.put(keyPair, "version", Crypto.KEY_PAIR_VERSION);
                Json.put(keyPair, "publicKey", shareKeyPair[0]);
                Json.put(keyPair, "privateKey", shareKeyPair[1]);
                JSONObject wrapped = new JSONObject();
                Json.put(wrapped, "key", Crypto.wrapKey(fileKey, Crypto.publicKey(shareKeyPair[0])));
                Json.put(wrapped, "iv", own.optString("iv"));
                Json.put(wrapped, "tag", own.optString("tag"));
                Json.put(wrapped, "version", Crypto.KEY_PAIR_VERSION);
                Json.put(body, "keyPair", keyPair);
                Json.put(body, "fileKey", wrapped);
            }
        }
        return new DownloadShare(mRest.sendJson("POST", mRest.url("api/v4/shares/downloads").build(), body));
    }

    public UploadShare createUploadShare(CreateUploadShareRequest request) throws PelladexException {
        return new UploadShare(mRest.sendJson("POST", mRest.url("api/v4/shares/uploads").build(), request.toJson()));
    }

    public UploadShareList getUploadShares(GetUploadSharesFilter filter) throws PelladexException {
        HttpUrl.Builder url = mRest.url("api/v4/shares/uploads");
        if (filter != null) {
            filter.apply(url);
        }
        return new UploadShareList(mRest.getJson(url.build()));
    }

    /** A PNG picture of the share's link. */
    public byte[] getDownloadShareQrCode(long shareId) throws PelladexException {
        return mRest.getBytes(mRest.url("api/v4/shares/downloads/" + shareId + "/qr").build());
    }

    /** A PNG picture of the share's link. */
    public byte[] getUploadShareQrCode(long shareId) throws PelladexException {
        return mRest.getBytes(mRest.url("api/v4/shares/uploads/" + shareId + "/qr").build());
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
