// Stand-in for the file-storage SDK's server settings (reached through PelladexClient.server().settings()).
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.Rest;
import com.pelladex.sdk.model.UserKeyPairAlgorithm;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class ServerSettings {

    private final Rest mRest;

    ServerSettings(PelladexClient client) {
        mRest = client.rest();
    }

    /** The key-pair algorithms the server offers that this SDK knows, preferred first. */
    public List<UserKeyPairAlgorithm> getAvailableUserKeyPairAlgorithms() throws PelladexException {
        JSONArray algorithms = mRest.getJson(mRest.url("api/v4/config/info/algorithms").build())
                .optJSONArray("keyPairAlgorithms");
        List<UserKeyPairAlgorithm> result = new ArrayList<>();
        for (int i = 0; algorithms != null && i < algorithms.length(); i++) {
            UserKeyPairAlgorithm.Version version =
                    UserKeyPairAlgorithm.Version.getByValue(algorithms.optJSONObject(i).optString("version"));
            if (version != null) {
                result.add(new UserKeyPairAlgorithm(version));
            }
        }
        return result;
    }
}
