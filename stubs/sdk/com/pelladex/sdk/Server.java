// Stand-in for the file-storage SDK's server API (reached through PelladexClient.server()): version, kind, policies and settings.
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.Json;
import com.pelladex.sdk.internal.Rest;

import org.json.JSONObject;

public class Server {

    private final Rest mRest;
    private final ServerPolicies mPolicies;
    private final ServerSettings mSettings;

    Server(PelladexClient client) {
        mRest = client.rest();
        mPolicies = new ServerPolicies(client);
        mSettings = new ServerSettings(client);
    }

    /** "X.Y.Z" or "X.Y.Z-suffix". */
    public String getVersion() throws PelladexException {
        return Json.string(info(), "restApiVersion");
    }

    /** Null when the server does not say. */
    public Boolean isPelladexCloud() throws PelladexException {
        JSONObject info = info();
        return info.has("isCloud") ? Boolean.valueOf(info.optBoolean("isCloud")) : null;
    }

    public ServerPolicies policies() {
        return mPolicies;
    }

    public ServerSettings settings() {
        return mSettings;
    }

    private JSONObject info() throws PelladexException {
        return mRest.getPublicJson(mRest.url("api/v4/public/software/version").build());
    }
}
