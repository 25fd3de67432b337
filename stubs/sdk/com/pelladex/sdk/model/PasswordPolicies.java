// Stand-in for com.pelladex.sdk.model.PasswordPolicies of the file-storage SDK.
package com.pelladex.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PasswordPolicies {

    private final JSONObject mJson;

    /** Built by the SDK from the server's JSON. */
    public PasswordPolicies(JSONObject json) {
        mJson = json != null ? json : new JSONObject();
    }

    public int getMinLength() {
        return mJson.optInt("minLength");
    }

    /** Character types the server names that this SDK does not know are left out. */
    public List<PasswordPoliciesCharacterType> getCharacterTypes() {
        List<PasswordPoliciesCharacterType> types = new ArrayList<>();
        JSONArray names = mJson.optJSONArray("characterTypes");
        for (int i = 0; names != null && i < names.length(); i++) {
            for (PasswordPoliciesCharacterType type : PasswordPoliciesCharacterType.values()) {
                if (type.name().equals(names.optString(i))) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    public boolean getRejectUserInfo() {
        return mJson.optBoolean("rejectUserInfo");
    }

    public boolean getRejectKeyboardPatterns() {
        return mJson.optBoolean("rejectKeyboardPatterns");
    }

    public boolean getRejectDictionaryWords() {
        return mJson.optBoolean("rejectDictionaryWords");
    }
}
