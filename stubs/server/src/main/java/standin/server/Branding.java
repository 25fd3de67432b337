// Stand-in server: the branding service (version, product name, colours, URLs, images) and the feedback service.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Branding errors carry InstabrandApiCode names. Images are PNG files in the data folder, made as
 * plain colour areas on first start and replaceable through /admin/branding/images.
 */
final class Branding {

    static final String[] IMAGES = {"appSplashImage", "appLogo", "ingredientLogo", "squaredLogo"};
    static final String[] SIZES = {"small", "medium", "large"};

    private final Store mStore;

    Branding(Store store) {
        mStore = store;
    }

    static JSONObject initialBranding() throws JSONException {
        JSONObject b = new JSONObject();
        b.put("version", System.currentTimeMillis());
        b.put("productName", "Stand-in Cloud");
        JSONObject colors = new JSONObject();
        colors.put("mainColor", new JSONObject().put("normal", "rgba(0, 94, 184, 1)").put("dark", "rgba(0, 56, 110, 1)"));
        colors.put("additionalColor", new JSONObject().put("normal", "rgba(242, 142, 0, 1)").put("dark", "rgba(170, 99, 0, 1)"));
        b.put("colors", colors);
        b.put("colorizeHeader", true);
        b.put("imprintUrl", "https://example.com/imprint");
        b.put("privacyUrl", "https://example.com/privacy");
        b.put("supportUrl", "https://example.com/support");
        return b;
    }

    /** Makes the plain images that are not in the data folder yet. */
    void createMissingImages() throws IOException {
        synchronized (mStore) {
            try {
                JSONObject colors = mStore.branding().getJSONObject("colors");
                for (String name : IMAGES) {
                    for (int i = 0; i < SIZES.length; i++) {
                        File file = image(name, SIZES[i]);
                        if (file.isFile()) {
                            continue;
                        }
                        int side = 64 << i;
                        boolean splash = name.equals("appSplashImage");
                        String color = name.equals("appSplashImage") ? colors.getJSONObject("mainColor").getString("normal")
                                : name.equals("appLogo") ? colors.getJSONObject("additionalColor").getString("normal")
                                : name.equals("ingredientLogo") ? colors.getJSONObject("mainColor").getString("dark")
                                : colors.getJSONObject("additionalColor").getString("dark");
                        Color c = Images.parseRgba(color);
                        Files.write(file.toPath(), Images.solidPng(splash ? side * 9 / 16 * 2 : side, splash ? side * 2 : side, c));
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    Object route(Req r) throws IOException, JSONException {
        JSONObject b = mStore.branding();
        if (r.is("GET", "/branding/api/v1/public/branding/version")) {
            return new JSONObject().put("version", b.getLong("version"));
        }
        if (r.is("GET", "/branding/api/v1/public/branding")) {
            JSONObject body = new JSONObject(b.toString());
            JSONArray images = new JSONArray();
            for (String name : IMAGES) {
                JSONArray sizes = new JSONArray();
                for (String size : SIZES) {
                    if (image(name, size).isFile()) {
                        sizes.put(size);
                    }
                }
                images.put(new JSONObject().put("name", name).put("sizes", sizes));
            }
            body.put("images", images);
            return body;
        }
        if (r.is("GET", "/branding/api/v1/public/branding/images/{}/{}")) {
            File file = knownImage(r.param(0), r.param(1));
            if (!file.isFile()) {
                throw ApiError.notFound("SERVER_BRANDING_ITEM_NOT_FOUND");
            }
            return Res.file("image/png", file);
        }
        if (r.is("POST", "/feedback/api/v1/feedback")) {
            JSONObject feedback = r.json();
            if (feedback.optString("apiKey", "").isEmpty()) {
                throw new ApiError(400, "VALIDATION_UNKNOWN_ERROR", "apiKey is missing.");
            }
            JSONArray all = mStore.mState.getJSONArray("feedback");
            feedback.put("id", all.length() + 1);
            feedback.put("receivedAt", Nodes.iso(System.currentTimeMillis()));
            all.put(feedback);
            return Res.json(201, new JSONObject().put("id", feedback.getInt("id")));
        }
        return null;
    }

    /** /admin/branding changes fields, /admin/branding/images/{name}/{size} replaces an image (PNG body). */
    Object admin(Req r) throws IOException, JSONException {
        JSONObject b = mStore.branding();
        if (r.is("PUT", "/branding")) {
            JSONObject body = r.json();
            for (String key : new String[] {"productName", "colorizeHeader", "imprintUrl", "privacyUrl", "supportUrl"}) {
                if (body.has(key)) {
                    b.put(key, body.get(key));
                }
            }
            JSONObject colors = body.optJSONObject("colors");
            for (String name : new String[] {"mainColor", "additionalColor"}) {
                JSONObject color = colors != null ? colors.optJSONObject(name) : null;
                for (String variant : new String[] {"normal", "dark"}) {
                    if (color != null && color.has(variant)) {
                        Images.parseRgba(color.getString(variant));
                        b.getJSONObject("colors").getJSONObject(name).put(variant, color.getString(variant));
                    }
                }
            }
            newVersion(b);
            return b;
        }
        if (r.is("PUT", "/branding/images/{}/{}")) {
            File file = knownImage(r.param(0), r.param(1));
            byte[] png = Req.readAll(r.body());
            if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P') {
                throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
            }
            Files.write(file.toPath(), png);
            newVersion(b);
            return b;
        }
        if (r.is("GET", "/feedback")) {
            return mStore.mState.getJSONArray("feedback");
        }
        return null;
    }

    private static void newVersion(JSONObject b) throws JSONException {
        b.put("version", Math.max(System.currentTimeMillis(), b.getLong("version") + 1));
    }

    private File knownImage(String name, String size) {
        boolean known = false;
        for (String n : IMAGES) {
            known |= n.equals(name);
        }
        boolean knownSize = false;
        for (String s : SIZES) {
            knownSize |= s.equals(size);
        }
        if (!known || !knownSize) {
            throw ApiError.notFound("SERVER_BRANDING_ITEM_NOT_FOUND");
        }
        return image(name, size);
    }

    private File image(String name, String size) {
        return new File(mStore.mImageDir, "branding-" + name + "-" + size + ".png");
    }
}
