// Stand-in server: the server's whole state, kept as JSON in <data folder>/state.json plus file blobs.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Every handler works under the lock of this object. Nodes, users and shares are JSON objects
 * keyed by their id; the file contents live in blobs/, generated images in images/.
 */
final class Store {

    static final long USER_ID = 1L;
    static final long OTHER_USER_ID = 2L;

    final File mDir;
    final File mBlobDir;
    final File mImageDir;
    final File mUploadDir;
    private final File mStateFile;

    JSONObject mState;

    private Store(File dir) {
        mDir = dir;
        mBlobDir = new File(dir, "blobs");
        mImageDir = new File(dir, "images");
        mUploadDir = new File(dir, "uploads");
        mStateFile = new File(dir, "state.json");
    }

    static Store open(File dir) throws IOException {
        Store store = new Store(dir);
        store.mBlobDir.mkdirs();
        store.mImageDir.mkdirs();
        store.mUploadDir.mkdirs();
        if (store.mStateFile.isFile()) {
            String text = new String(Files.readAllBytes(store.mStateFile.toPath()), StandardCharsets.UTF_8);
            try {
                store.mState = new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Unreadable state file " + store.mStateFile, e);
            }
        } else {
            store.mState = initialState();
            store.save();
        }
        return store;
    }

    private static JSONObject initialState() {
        try {
            JSONObject s = new JSONObject();
            s.put("nextId", 1L);
            s.put("version", 0L);

            JSONObject config = new JSONObject();
            config.put("version", "4.30.0");
            config.put("isCloud", false);
            config.put("encryptionPasswordPolicies", policies(8));
            config.put("sharesPasswordPolicies", policies(8));
            s.put("config", config);

            JSONObject users = new JSONObject();
            users.put(Long.toString(USER_ID), user(USER_ID, "Demo", "User", "demo"));
            users.put(Long.toString(OTHER_USER_ID), user(OTHER_USER_ID, "Other", "User", "other"));
            s.put("users", users);

            s.put("nodes", new JSONObject());
            s.put("fileKeys", new JSONArray());
            s.put("downloadShares", new JSONObject());
            s.put("uploadShares", new JSONObject());
            s.put("codes", new JSONObject());
            s.put("accessTokens", new JSONObject());
            s.put("refreshTokens", new JSONObject());
            s.put("feedback", new JSONArray());
            s.put("branding", Branding.initialBranding());
            return s;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject policies(int minLength) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("minLength", minLength);
        p.put("characterTypes", new JSONArray().put("ALPHA").put("NUMERIC"));
        p.put("rejectUserInfo", false);
        p.put("rejectKeyboardPatterns", false);
        p.put("rejectDictionaryWords", false);
        return p;
    }

    private static JSONObject user(long id, String firstName, String lastName, String userName)
            throws JSONException {
        JSONObject u = new JSONObject();
        u.put("id", id);
        u.put("firstName", firstName);
        u.put("lastName", lastName);
        u.put("userName", userName);
        u.put("email", userName + "@example.com");
        u.put("avatarUuid", UUID.randomUUID().toString());
        u.put("needsToAcceptEULA", false);
        u.put("needsToChangeUserName", false);
        u.put("needsToChangePassword", false);
        u.put("keyPairs", new JSONArray());
        u.put("profileAttributes", new JSONObject());
        return u;
    }

    /** Writes the state to a temporary file and moves it over the old one. */
    void save() throws IOException {
        File tmp = new File(mDir, "state.json.tmp");
        try {
            Files.write(tmp.toPath(), mState.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Files.move(tmp.toPath(), mStateFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    // Counters

    long newId() throws JSONException {
        long id = mState.getLong("nextId");
        mState.put("nextId", id + 1);
        return id;
    }

    /** Next value of the global change counter that branch versions are taken from. */
    long nextVersion() throws JSONException {
        long v = mState.getLong("version") + 1;
        mState.put("version", v);
        return v;
    }

    // Sections

    JSONObject config() throws JSONException { return mState.getJSONObject("config"); }
    JSONObject branding() throws JSONException { return mState.getJSONObject("branding"); }
    JSONObject section(String name) throws JSONException { return mState.getJSONObject(name); }

    JSONObject user(long id) throws JSONException {
        return mState.getJSONObject("users").optJSONObject(Long.toString(id));
    }

    JSONObject node(long id) throws JSONException {
        return mState.getJSONObject("nodes").optJSONObject(Long.toString(id));
    }

    List<JSONObject> nodes() throws JSONException {
        return values(mState.getJSONObject("nodes"));
    }

    List<JSONObject> children(long parentId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject n : nodes()) {
            if (n.getLong("parentId") == parentId) {
                result.add(n);
            }
        }
        return result;
    }

    void putNode(JSONObject node) throws JSONException {
        mState.getJSONObject("nodes").put(Long.toString(node.getLong("id")), node);
    }

    void removeNode(long id) throws JSONException {
        mState.getJSONObject("nodes").remove(Long.toString(id));
    }

    static List<JSONObject> values(JSONObject map) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            result.add(map.getJSONObject(keys.next()));
        }
        return result;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }

    File blob(String name) {
        return new File(mBlobDir, name);
    }
}
