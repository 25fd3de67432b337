// Stand-in server: download and upload shares with access keys, their options and their link pictures.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A share of an encrypted file carries the share's key pair (its private key encrypted with the
 * share password by the client) and the file key wrapped for that key pair; the server keeps both.
 */
final class Shares {

    private static final String KEY_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store mStore;
    private final Nodes mNodes;

    Shares(Store store, Nodes nodes) {
        mStore = store;
        mNodes = nodes;
    }

    Object route(Req r) throws IOException, JSONException {
        if (r.is("POST", "/api/v4/shares/downloads")) {
            return createDownloadShare(r);
        }
        if (r.is("POST", "/api/v4/shares/uploads")) {
            return createUploadShare(r);
        }
        if (r.is("GET", "/api/v4/shares/uploads")) {
            String contains = r.q("name_cn");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject share : Store.values(mStore.section("uploadShares"))) {
                if (contains == null || share.getString("name").toLowerCase(Locale.ROOT)
                        .contains(contains.toLowerCase(Locale.ROOT))) {
                    found.add(share);
                }
            }
            JSONArray items = new JSONArray();
            for (JSONObject share : found) {
                items.put(uploadShareJson(share));
            }
            JSONObject range = new JSONObject().put("offset", 0).put("limit", found.size()).put("total", found.size());
            return new JSONObject().put("range", range).put("items", items);
        }
        if (r.is("GET", "/api/v4/shares/downloads/{}/qr")) {
            JSONObject share = mStore.section("downloadShares").optJSONObject(r.param(0));
            if (share == null) {
                throw ApiError.notFound("SERVER_DL_SHARE_NOT_FOUND");
            }
            return Res.bytes("image/png", Images.linkPng(link(r, "shares-downloads", share)));
        }
        if (r.is("GET", "/api/v4/shares/uploads/{}/qr")) {
            JSONObject share = mStore.section("uploadShares").optJSONObject(r.param(0));
            if (share == null) {
                throw ApiError.notFound("SERVER_UL_SHARE_NOT_FOUND");
            }
            return Res.bytes("image/png", Images.linkPng(link(r, "shares-uploads", share)));
        }
        return null;
    }

    private Object createDownloadShare(Req r) throws IOException, JSONException {
        JSONObject body = r.json();
        JSONObject node = mNodes.get(body.optLong("nodeId", -1), "SERVER_NODE_NOT_FOUND");
        mNodes.require(r, node, "manageDownloadShare", "PERMISSION_MANAGE_DL_SHARES_ERROR");
        boolean encrypted = mNodes.encrypted(node);
        if (encrypted && !node.getString("type").equals("file")) {
            throw ApiError.bad("VALIDATION_DL_SHARE_CAN_NOT_CREATE_ON_ENCRYPTED_ROOM_FOLDER");
        }
        JSONObject keyPair = body.optJSONObject("keyPair");
        JSONObject fileKey = body.optJSONObject("fileKey");
        if (encrypted && (keyPair == null || fileKey == null)) {
            throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
        }
        if (!encrypted && (keyPair != null || fileKey != null)) {
            throw ApiError.bad("VALIDATION_ROOM_NOT_ENCRYPTED");
        }
        long now = System.currentTimeMillis();
        JSONObject share = common(r, body, now);
        share.put("nodeId", node.getLong("id"));
        share.put("nodePath", mNodes.parentPath(node) + node.getString("name"));
        share.put("name", node.getString("name"));
        share.put("showCreatorName", body.optBoolean("showCreatorName", false));
        if (body.has("maxDownloads")) {
            share.put("maxDownloads", positive(body.getInt("maxDownloads")));
        }
        share.put("cntDownloads", 0);
        share.put("isEncrypted", encrypted);
        if (encrypted) {
            share.put("keyPair", keyPair);
            share.put("fileKey", fileKey);
        }
        mStore.section("downloadShares").put(Long.toString(share.getLong("id")), share);
        touchNode(node);
        return Res.json(201, downloadShareJson(share));
    }

    private Object createUploadShare(Req r) throws IOException, JSONException {
        JSONObject body = r.json();
        JSONObject target = mNodes.get(body.optLong("targetId", -1), "SERVER_NODE_NOT_FOUND");
        if (target.getString("type").equals("file")) {
            throw ApiError.bad("VALIDATION_FILE_CAN_NOT_BE_TARGET_NODE");
        }
        mNodes.require(r, target, "manageUploadShare", "PERMISSION_MANAGE_UL_SHARES_ERROR");
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) {
            name = target.getString("name");
        }
        // Servers before 4.10.0 want upload share names unique.
        String[] version = mStore.config().getString("version").split("[.-]");
        boolean unique = Integer.parseInt(version[0]) == 4 && Integer.parseInt(version[1]) < 10;
        for (JSONObject other : Store.values(mStore.section("uploadShares"))) {
            if (unique && other.getString("name").equalsIgnoreCase(name)) {
                throw ApiError.conflict("VALIDATION_UL_SHARE_NAME_ALREADY_EXISTS");
            }
        }
        long now = System.currentTimeMillis();
        JSONObject share = common(r, body, now);
        share.put("targetId", target.getLong("id"));
        share.put("targetPath", mNodes.parentPath(target) + target.getString("name"));
        share.put("name", name);
        share.put("showUploadedFiles", body.optBoolean("showUploadedFiles", false));
        if (body.has("filesExpiryPeriod")) {
            share.put("filesExpiryPeriod", range(body.getInt("filesExpiryPeriod"), 1, 9999, "VALIDATION_FIELD_NOT_BETWEEN_1_9999"));
        }
        if (body.has("maxSlots")) {
            share.put("maxSlots", positive(body.getInt("maxSlots")));
        }
        if (body.has("maxSize")) {
            share.put("maxSize", positive(body.getLong("maxSize")));
        }
        share.put("cntUploads", 0);
        share.put("isEncrypted", mNodes.encrypted(target));
        mStore.section("uploadShares").put(Long.toString(share.getLong("id")), share);
        touchNode(target);
        return Res.json(201, uploadShareJson(share));
    }

    /** Fields both kinds of share have: id, access key, notes, dates, creator, access password. */
    private JSONObject common(Req r, JSONObject body, long now) throws JSONException {
        JSONObject share = new JSONObject();
        share.put("id", mStore.newId());
        share.put("accessKey", accessKey());
        share.put("createdAt", now);
        share.put("createdBy", r.mUserId);
        share.put("notifyCreator", body.optBoolean("notifyCreator", false));
        if (body.has("notes")) {
            String notes = body.getString("notes");
            if (notes.length() > 255) {
                throw ApiError.bad("VALIDATION_FIELD_MAX_LENGTH_EXCEEDED");
            }
            share.put("notes", notes);
        }
        if (body.has("expireAt")) {
            long expireAt = Nodes.parseIso(body.getString("expireAt"));
            if (expireAt < now) {
                throw ApiError.bad("VALIDATION_EXPIRATION_DATE_IN_PAST");
            }
            share.put("expireAt", expireAt);
        }
        String password = body.optString("password", "");
        if (!password.isEmpty()) {
            checkPassword(password);
            share.put("passwordHash", sha256(share.getString("accessKey") + password));
        }
        return share;
    }

    /** Applies the server's share password policy. */
    private void checkPassword(String password) throws JSONException {
        JSONObject policies = mStore.config().getJSONObject("sharesPasswordPolicies");
        boolean ok = password.length() >= policies.getInt("minLength");
        JSONArray types = policies.getJSONArray("characterTypes");
        for (int i = 0; i < types.length(); i++) {
            String regex;
            switch (types.getString(i)) {
                case "ALPHA": regex = ".*[A-Za-z].*"; break;
                case "LOWERCASE": regex = ".*[a-z].*"; break;
                case "UPPERCASE": regex = ".*[A-Z].*"; break;
                case "NUMERIC": regex = ".*[0-9].*"; break;
                default: regex = ".*[^A-Za-z0-9].*"; break;
            }
            ok &= password.matches(regex);
        }
        if (!ok) {
            throw ApiError.bad("VALIDATION_PASSWORD_NOT_SECURE");
        }
    }

    private JSONObject downloadShareJson(JSONObject share) throws JSONException {
        JSONObject j = shareJson(share);
        j.put("nodeId", share.getLong("nodeId"));
        j.put("nodePath", share.getString("nodePath"));
        if (share.has("maxDownloads")) {
            j.put("maxDownloads", share.getInt("maxDownloads"));
        }
        j.put("cntDownloads", share.getInt("cntDownloads"));
        return j;
    }

    private JSONObject uploadShareJson(JSONObject share) throws JSONException {
        JSONObject j = shareJson(share);
        j.put("targetId", share.getLong("targetId"));
        j.put("targetPath", share.getString("targetPath"));
        for (String key : new String[] {"filesExpiryPeriod", "maxSlots", "maxSize"}) {
            if (share.has(key)) {
                j.put(key, share.get(key));
            }
        }
        j.put("cntUploads", share.getInt("cntUploads"));
        return j;
    }

    private static JSONObject shareJson(JSONObject share) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", share.getLong("id"));
        j.put("name", share.getString("name"));
        if (share.has("notes")) {
            j.put("notes", share.getString("notes"));
        }
        j.put("createdAt", Nodes.iso(share.getLong("createdAt")));
        if (share.has("expireAt")) {
            j.put("expireAt", Nodes.iso(share.getLong("expireAt")));
        }
        j.put("accessKey", share.getString("accessKey"));
        j.put("isProtected", share.has("passwordHash"));
        j.put("isEncrypted", share.getBoolean("isEncrypted"));
        return j;
    }

    /** The web link the app shows for the share (it never requests it). */
    private static String link(Req r, String kind, JSONObject share) throws JSONException {
        String host = r.header("Host");
        return "http://" + (host != null ? host : "127.0.0.1") + "/#/public/" + kind + "/" + share.getString("accessKey");
    }

    /** Share counts are node fields, so the node's branch gets a new version. */
    private void touchNode(JSONObject node) throws JSONException {
        long version = mStore.nextVersion();
        for (JSONObject n = node; n != null; n = mStore.node(n.getLong("parentId"))) {
            n.put("branchVersion", version);
        }
    }

    private static long positive(long value) {
        if (value <= 0) {
            throw ApiError.bad("VALIDATION_FIELD_NOT_ZERO_POSITIVE");
        }
        return value;
    }

    private static int positive(int value) {
        return (int) positive((long) value);
    }

    private static int range(int value, int min, int max, String code) {
        if (value < min || value > max) {
            throw ApiError.bad(code);
        }
        return value;
    }

    private static String accessKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
