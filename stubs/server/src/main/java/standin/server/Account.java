// Stand-in server: server version, password policies, key-pair algorithms, the user account, profile attributes, key pairs and avatars.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class Account {

    static final String KEY_PAIR_VERSION = "A";

    private final Store mStore;

    Account(Store store) {
        mStore = store;
    }

    Object route(Req r) throws IOException, JSONException {
        if (r.is("GET", "/api/v4/public/software/version")) {
            JSONObject body = new JSONObject();
            body.put("restApiVersion", mStore.config().getString("version"));
            body.put("isCloud", mStore.config().getBoolean("isCloud"));
            return body;
        }
        if (r.is("GET", "/api/v4/config/info/policies/passwords")) {
            JSONObject body = new JSONObject();
            body.put("encryptionPasswordPolicies", mStore.config().getJSONObject("encryptionPasswordPolicies"));
            body.put("sharesPasswordPolicies", mStore.config().getJSONObject("sharesPasswordPolicies"));
            return body;
        }
        if (r.is("GET", "/api/v4/config/info/algorithms")) {
            JSONObject algorithm = new JSONObject();
            algorithm.put("version", KEY_PAIR_VERSION);
            algorithm.put("status", "REQUIRED");
            return new JSONObject().put("keyPairAlgorithms", new JSONArray().put(algorithm));
        }

        JSONObject user = mStore.user(r.mUserId);
        if (r.is("GET", "/api/v4/user/ping")) {
            return new JSONObject().put("status", "ok");
        }
        if (r.is("GET", "/api/v4/user/account")) {
            return account(user);
        }
        checkPreconditions(user);

        if (r.is("GET", "/api/v4/user/profileAttributes")) {
            JSONArray items = new JSONArray();
            JSONObject attributes = user.getJSONObject("profileAttributes");
            for (String key : OAuth.keys(attributes)) {
                items.put(new JSONObject().put("key", key).put("value", attributes.getString(key)));
            }
            return new JSONObject().put("items", items);
        }
        if (r.is("PUT", "/api/v4/user/profileAttributes")) {
            for (JSONObject item : Store.list(r.json().optJSONArray("items"))) {
                String key = item.optString("key", "");
                if (key.isEmpty() || !item.has("value")) {
                    throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
                }
                if (key.length() > 255) {
                    throw ApiError.bad("VALIDATION_FIELD_MAX_LENGTH_EXCEEDED");
                }
                user.getJSONObject("profileAttributes").put(key, item.getString("value"));
            }
            return Res.empty(204);
        }
        if (r.is("DELETE", "/api/v4/user/profileAttributes/{}")) {
            user.getJSONObject("profileAttributes").remove(r.param(0));
            return Res.empty(204);
        }
        if (r.is("GET", "/api/v4/user/account/keypairs")) {
            return user.getJSONArray("keyPairs");
        }
        if (r.is("GET", "/api/v4/user/account/keypair")) {
            JSONObject keyPair = keyPair(user, r.q("version"));
            if (keyPair == null) {
                throw ApiError.notFound("SERVER_USER_KEY_PAIR_NOT_FOUND");
            }
            return keyPair;
        }
        if (r.is("POST", "/api/v4/user/account/keypair")) {
            return setKeyPair(user, r.json());
        }
        if (r.is("GET", "/api/v4/users/{}/avatar/{}")) {
            JSONObject owner = mStore.user(r.id(0));
            if (owner == null || !owner.getString("avatarUuid").equals(r.param(1))) {
                throw ApiError.notFound("SERVER_USER_NOT_FOUND");
            }
            File file = new File(mStore.mImageDir, "avatar-" + owner.getLong("id") + ".png");
            if (!file.isFile()) {
                Files.write(file.toPath(), Images.solidPng(96, 96, Images.colorOf(owner.getString("userName"))));
            }
            return Res.file("image/png", file);
        }
        return null;
    }

    /** Endpoints under /admin that change what only the server's side could change. */
    Object admin(Req r) throws IOException, JSONException {
        if (r.is("PUT", "/config")) {
            JSONObject body = r.json();
            for (String key : new String[] {"version", "isCloud", "encryptionPasswordPolicies", "sharesPasswordPolicies"}) {
                if (body.has(key)) {
                    mStore.config().put(key, body.get(key));
                }
            }
            return mStore.config();
        }
        if (r.is("PUT", "/users/{}")) {
            JSONObject user = mStore.user(r.id(0));
            if (user == null) {
                throw ApiError.notFound("SERVER_USER_NOT_FOUND");
            }
            JSONObject body = r.json();
            for (String key : new String[] {"firstName", "lastName", "userName", "email",
                    "needsToAcceptEULA", "needsToChangeUserName", "needsToChangePassword"}) {
                if (body.has(key)) {
                    user.put(key, body.get(key));
                }
            }
            return account(user);
        }
        if (r.is("POST", "/tokens/expire")) {
            JSONObject tokens = mStore.section("accessTokens");
            for (String key : OAuth.keys(tokens)) {
                tokens.getJSONObject(key).put("expiresAt", 0L);
            }
            return Res.empty(204);
        }
        return null;
    }

    static JSONObject keyPair(JSONObject user, String version) throws JSONException {
        for (JSONObject keyPair : Store.list(user.getJSONArray("keyPairs"))) {
            if (keyPair.getString("version").equals(version)) {
                return keyPair;
            }
        }
        return null;
    }

    private Object setKeyPair(JSONObject user, JSONObject body) throws JSONException {
        String version = body.optString("version", "");
        if (!version.equals(KEY_PAIR_VERSION) || body.optString("publicKey", "").isEmpty()
                || body.optString("privateKey", "").isEmpty()) {
            throw ApiError.bad("VALIDATION_USER_KEY_PAIR_INVALID");
        }
        if (keyPair(user, version) != null) {
            throw ApiError.conflict("SERVER_USER_KEY_PAIR_ALREADY_SET");
        }
        JSONObject keyPair = new JSONObject();
        keyPair.put("version", version);
        keyPair.put("publicKey", body.getString("publicKey"));
        keyPair.put("privateKey", body.getString("privateKey"));
        user.getJSONArray("keyPairs").put(keyPair);
        return Res.empty(204);
    }

    private static JSONObject account(JSONObject user) throws JSONException {
        JSONObject body = new JSONObject();
        for (String key : new String[] {"id", "firstName", "lastName", "userName", "email", "avatarUuid",
                "needsToAcceptEULA", "needsToChangeUserName", "needsToChangePassword"}) {
            body.put(key, user.get(key));
        }
        body.put("hasEncryptionEnabled", user.getJSONArray("keyPairs").length() > 0);
        return body;
    }

    /** Like the real thing, a user with a pending precondition can only read the account. */
    private static void checkPreconditions(JSONObject user) throws JSONException {
        if (user.getBoolean("needsToAcceptEULA")) {
            throw new ApiError(412, "PRECONDITION_MUST_ACCEPT_EULA", "The terms must be accepted.");
        }
        if (user.getBoolean("needsToChangeUserName")) {
            throw new ApiError(412, "PRECONDITION_MUST_CHANGE_USER_NAME", "The user name must be changed.");
        }
        if (user.getBoolean("needsToChangePassword")) {
            throw new ApiError(412, "PRECONDITION_MUST_CHANGE_PASSWORD", "The password must be changed.");
        }
    }

    static String displayName(Store store, long userId) throws JSONException {
        JSONObject user = store.user(userId);
        return user == null ? "Unknown user" : user.getString("firstName") + " " + user.getString("lastName");
    }
}
