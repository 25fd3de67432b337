// Stand-in for the file-storage SDK's server policies (reached through PelladexClient.server().policies()).
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.internal.Rest;
import com.pelladex.sdk.model.PasswordPolicies;

import org.json.JSONObject;

public class ServerPolicies {

    private final Rest mRest;

    ServerPolicies(PelladexClient client) {
        mRest = client.rest();
    }

    public PasswordPolicies getEncryptionPasswordPolicies() throws PelladexException {
        return new PasswordPolicies(passwordPolicies().optJSONObject("encryptionPasswordPolicies"));
    }

    public PasswordPolicies getSharesPasswordPolicies() throws PelladexException {
        return new PasswordPolicies(passwordPolicies().optJSONObject("sharesPasswordPolicies"));
    }

    private JSONObject passwordPolicies() throws PelladexException {
        return mRest.getJson(mRest.url("api/v4/config/info/policies/passwords").build());
    }
}
