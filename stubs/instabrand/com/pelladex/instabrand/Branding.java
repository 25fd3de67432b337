// Stand-in for com.pelladex.instabrand.Branding of the branding client: one version of the server's branding.
package com.pelladex.instabrand;

import com.pelladex.instabrand.error.InstabrandApiCode;
import com.pelladex.instabrand.error.InstabrandApiException;
import com.pelladex.instabrand.error.InstabrandException;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class Branding {

    private final InstabrandClient mClient;
    private final JSONObject mJson;

    Branding(InstabrandClient client, JSONObject json) {
        mClient = client;
        mJson = json;
    }

    public long getVersion() {
        return mJson.optLong("version");
    }

    public String getProductName() {
        return mJson.optString("productName");
    }

    /**
     * name "mainColor" or "additionalColor", variant "normal" or "dark"; the result looks like
     * "rgba(0, 94, 184, 1)".
     */
    public String getColor(String name, String variant) throws InstabrandException {
        JSONObject colors = mJson.optJSONObject("colors");
        JSONObject color = colors != null ? colors.optJSONObject(name) : null;
        if (color == null || !color.has(variant)) {
            throw new InstabrandApiException(InstabrandApiCode.SERVER_BRANDING_ITEM_NOT_FOUND);
        }
        return color.optString(variant);
    }

    public boolean getColorizeHeader() {
        return mJson.optBoolean("colorizeHeader");
    }

    public String getImprintUrl() {
        return mJson.optString("imprintUrl", null);
    }

    public String getPrivacyUrl() {
        return mJson.optString("privacyUrl", null);
    }

    public String getSupportUrl() {
        return mJson.optString("supportUrl", null);
    }

    /**
     * Writes the image (PNG) of the name in the size ("small", "medium", "large") to the file. An
     * interrupted thread gives InstabrandNetIOInterruptedException; a file that can't be written
     * an IOException.
     */
    public void downloadImage(String name, String size, File target) throws InstabrandException, IOException {
        mClient.download("branding/api/v1/public/branding/images/" + name + "/" + size, target);
    }
}
