// Stand-in server: rooms, folders and files (listing, search, favorites, create, rename, copy, move, delete, upload, download, file keys, media URLs).
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stored node fields: id, type (room/folder/file), name, parentId (0 at the top), branchVersion,
 * createdAt/updatedAt (epoch ms), createdBy/updatedBy (user ids), favorites (user ids); rooms also
 * encrypted and permissions (the user's, all true when absent); files also size, hash, blob,
 * classification and, for images outside encrypted rooms, mediaToken.
 * Every change sets the changed nodes and all their ancestors to the next value of one global
 * counter, so a branch version grows whenever anything below it changes.
 */
final class Nodes {

    static final String[] PERMISSIONS = {"manage", "read", "create", "change", "delete",
            "manageDownloadShare", "manageUploadShare", "readRecycleBin", "restoreRecycleBin",
            "deleteRecycleBin"};
    private static final Pattern IMAGE_NAME = Pattern.compile("(?i).*\\.(jpe?g|png|gif|bmp)$");
    private static final int MAX_NAME_LENGTH = 150;

    private final Store mStore;
    /** Open upload channels by id; they do not outlive the server process. */
    private final Map<String, JSONObject> mUploads = new ConcurrentHashMap<>();

    Nodes(Store store) {
        mStore = store;
    }

    Object route(Req r) throws IOException, JSONException {
        if (r.is("GET", "/api/v4/nodes")) {
            return listChildren(r);
        }
        if (r.is("GET", "/api/v4/nodes/search")) {
            return search(r);
        }
        if (r.is("GET", "/api/v4/nodes/favorites")) {
            List<JSONObject> result = new ArrayList<>();
            for (JSONObject n : mStore.nodes()) {
                if (isFavorite(n, r.mUserId) && readable(r, n)) {
                    result.add(n);
                }
            }
            sort(result);
            return page(r, result, 0, -1);
        }
        if (r.is("GET", "/api/v4/nodes/missing_file_keys")) {
            return missingFileKeys(r);
        }
        if (r.is("POST", "/api/v4/nodes/files/keys")) {
            return setFileKeys(r);
        }
        if (r.is("POST", "/api/v4/nodes/rooms")) {
            return createRoom(r);
        }
        if (r.is("POST", "/api/v4/nodes/folders")) {
            return createFolder(r);
        }
        if (r.is("PUT", "/api/v4/nodes/rooms/{}")) {
            return rename(r, "room", "SERVER_ROOM_NOT_FOUND", "manage", "PERMISSION_MANAGE_ERROR");
        }
        if (r.is("PUT", "/api/v4/nodes/folders/{}")) {
            return rename(r, "folder", "SERVER_FOLDER_NOT_FOUND", "change", "PERMISSION_UPDATE_ERROR");
        }
        if (r.is("PUT", "/api/v4/nodes/files/{}")) {
            return rename(r, "file", "SERVER_FILE_NOT_FOUND", "change", "PERMISSION_UPDATE_ERROR");
        }
        if (r.is("DELETE", "/api/v4/nodes")) {
            return delete(r);
        }
        if (r.is("POST", "/api/v4/nodes/{}/copy_to")) {
            return copyOrMove(r, false);
        }
        if (r.is("POST", "/api/v4/nodes/{}/move_to")) {
            return copyOrMove(r, true);
        }
        if (r.is("POST", "/api/v4/nodes/{}/favorite")) {
            JSONObject n = get(r.id(0), "SERVER_NODE_NOT_FOUND");
            if (!isFavorite(n, r.mUserId)) {
                n.getJSONArray("favorites").put(r.mUserId);
            }
            return toJson(r, n);
        }
        if (r.is("DELETE", "/api/v4/nodes/{}/favorite")) {
            JSONObject n = get(r.id(0), "SERVER_NODE_NOT_FOUND");
            if (!isFavorite(n, r.mUserId)) {
                throw ApiError.bad("VALIDATION_NODE_IS_NO_FAVORITE");
            }
            JSONArray rest = new JSONArray();
            JSONArray favorites = n.getJSONArray("favorites");
            for (int i = 0; i < favorites.length(); i++) {
                if (favorites.getLong(i) != r.mUserId) {
                    rest.put(favorites.getLong(i));
                }
            }
            n.put("favorites", rest);
            return Res.empty(204);
        }
        if (r.is("POST", "/api/v4/nodes/files/uploads")) {
            return openUpload(r);
        }
        if (r.is("PUT", "/api/v4/uploads/{}/complete")) {
            return completeUpload(r);
        }
        if (r.is("GET", "/api/v4/nodes/files/{}/download")) {
            JSONObject n = file(r.id(0));
            require(r, n, "read", "PERMISSION_READ_ERROR");
            return Res.file("application/octet-stream", mStore.blob(n.getString("blob")));
        }
        if (r.is("GET", "/api/v4/nodes/files/{}/user_file_key")) {
            JSONObject n = file(r.id(0));
            require(r, n, "read", "PERMISSION_READ_ERROR");
            JSONObject key = fileKey(n.getLong("id"), r.mUserId);
            if (key == null) {
                throw ApiError.notFound("SERVER_USER_FILE_KEY_NOT_FOUND");
            }
            return keyJson(key);
        }
        if (r.is("GET", "/api/v4/nodes/{}")) {
            return toJson(r, get(r.id(0), "SERVER_NODE_NOT_FOUND"));
        }
        return null;
    }

    /** Endpoints under /admin acting on rooms as the server's administrator would. */
    Object admin(Req r) throws IOException, JSONException {
        if (r.is("PUT", "/rooms/{}/encryption")) {
            JSONObject room = get(r.id(0), "SERVER_ROOM_NOT_FOUND");
            if (!room.getString("type").equals("room")) {
                throw ApiError.notFound("SERVER_ROOM_NOT_FOUND");
            }
            for (JSONObject n : subtree(room)) {
                if (n.getString("type").equals("file") && room(n) == room) {
                    throw new ApiError(400, "VALIDATION_UNKNOWN_ERROR", "Only a room without files can change its encryption.");
                }
            }
            room.put("encrypted", r.json().optBoolean("encrypted", true));
            touch(room, mStore.nextVersion());
            return toJson(r, room);
        }
        if (r.is("PUT", "/rooms/{}/permissions")) {
            JSONObject room = get(r.id(0), "SERVER_ROOM_NOT_FOUND");
            if (!room.getString("type").equals("room")) {
                throw ApiError.notFound("SERVER_ROOM_NOT_FOUND");
            }
            JSONObject permissions = room.optJSONObject("permissions");
            if (permissions == null) {
                permissions = new JSONObject();
                room.put("permissions", permissions);
            }
            JSONObject body = r.json();
            for (String key : PERMISSIONS) {
                if (body.has(key)) {
                    permissions.put(key, body.getBoolean(key));
                }
            }
            return toJson(r, room);
        }
        return null;
    }

    // Reading

    private Object listChildren(Req r) throws JSONException {
        long parentId = r.qLong("parent_id", 0);
        if (parentId != 0) {
            JSONObject parent = get(parentId, "SERVER_NODE_NOT_FOUND");
            if (parent.getString("type").equals("file")) {
                throw ApiError.bad("VALIDATION_FILE_CAN_NOT_BE_TARGET_NODE");
            }
            require(r, parent, "read", "PERMISSION_READ_ERROR");
        }
        Set<String> types = types(r.q("type"));
        String name = r.q("name");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject n : mStore.children(parentId)) {
            if ((types == null || types.contains(n.getString("type")))
                    && (name == null || n.getString("name").equalsIgnoreCase(name))) {
                result.add(n);
            }
        }
        sort(result);
        return page(r, result, r.qLong("offset", 0), r.qLong("limit", -1));
    }

    /** Searches the parent's subtree, the parent itself included; parent 0 searches everything. */
    private Object search(Req r) throws JSONException {
        long parentId = r.qLong("parent_id", 0);
        List<JSONObject> scope;
        if (parentId == 0) {
            scope = mStore.nodes();
        } else {
            scope = subtree(get(parentId, "SERVER_NODE_NOT_FOUND"));
        }
        Set<String> types = types(r.q("type"));
        long minVersion = r.qLong("branch_version_ge", Long.MIN_VALUE);
        Pattern pattern = searchPattern(r.q("search_string"));
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject n : scope) {
            if ((types == null || types.contains(n.getString("type")))
                    && n.getLong("branchVersion") >= minVersion
                    && pattern.matcher(n.getString("name")).matches()
                    && readable(r, n)) {
                result.add(n);
            }
        }
        Collections.sort(result, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    return (parentPath(a) + a.getString("name")).compareToIgnoreCase(parentPath(b) + b.getString("name"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return page(r, result, r.qLong("offset", 0), r.qLong("limit", -1));
    }

    private static Pattern searchPattern(String search) {
        if (search == null || search.isEmpty()) {
            throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
        }
        if (search.indexOf('*') < 0) {
            return Pattern.compile(".*" + Pattern.quote(search) + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        StringBuilder regex = new StringBuilder();
        for (String part : search.split("\\*", -1)) {
            if (regex.length() > 0 || search.startsWith("*")) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private JSONObject page(Req r, List<JSONObject> all, long offset, long limit) throws JSONException {
        if (offset < 0 || limit == 0 || limit < -1) {
            throw ApiError.bad("VALIDATION_INVALID_OFFSET_OR_LIMIT");
        }
        JSONArray items = new JSONArray();
        for (long i = offset; i < all.size() && (limit < 0 || i < offset + limit); i++) {
            items.put(toJson(r, all.get((int) i)));
        }
        JSONObject range = new JSONObject();
        range.put("offset", offset);
        range.put("limit", limit < 0 ? all.size() : limit);
        range.put("total", all.size());
        return new JSONObject().put("range", range).put("items", items);
    }

    private static Set<String> types(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        Set<String> types = new HashSet<>();
        for (String type : value.split(",")) {
            if (!type.equals("room") && !type.equals("folder") && !type.equals("file")) {
                throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
            }
            types.add(type);
        }
        return types;
    }

    private void sort(List<JSONObject> nodes) {
        Collections.sort(nodes, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    int ta = rank(a.getString("type"));
                    int tb = rank(b.getString("type"));
                    return ta != tb ? ta - tb : a.getString("name").compareToIgnoreCase(b.getString("name"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            private int rank(String type) {
                return type.equals("room") ? 0 : type.equals("folder") ? 1 : 2;
            }
        });
    }

    // Writing

    private Object createRoom(Req r) throws IOException, JSONException {
        JSONObject body = r.json();
        long parentId = body.optLong("parentId", 0);
        if (parentId != 0) {
            JSONObject parent = mStore.node(parentId);
            if (parent == null || !parent.getString("type").equals("room")) {
                throw ApiError.notFound("SERVER_ROOM_NOT_FOUND");
            }
            require(r, parent, "manage", "PERMISSION_MANAGE_ERROR");
        }
        JSONArray admins = body.optJSONArray("adminIds");
        for (int i = 0; admins != null && i < admins.length(); i++) {
            if (mStore.user(admins.getLong(i)) == null) {
                throw ApiError.notFound("SERVER_USER_NOT_FOUND");
            }
        }
        String name = checkName(body.optString("name", ""));
        if (sibling(parentId, name, -1) != null) {
            throw ApiError.conflict("VALIDATION_NODE_ALREADY_EXISTS");
        }
        JSONObject room = newNode(r, "room", name, parentId);
        room.put("encrypted", false);
        touch(room, mStore.nextVersion());
        return Res.json(201, toJson(r, room));
    }

    private Object createFolder(Req r) throws IOException, JSONException {
        JSONObject body = r.json();
        JSONObject parent = container(body.optLong("parentId", 0));
        require(r, parent, "create", "PERMISSION_CREATE_ERROR");
        String name = checkName(body.optString("name", ""));
        if (sibling(parent.getLong("id"), name, -1) != null) {
            throw ApiError.conflict("VALIDATION_NODE_ALREADY_EXISTS");
        }
        JSONObject folder = newNode(r, "folder", name, parent.getLong("id"));
        touch(folder, mStore.nextVersion());
        return Res.json(201, toJson(r, folder));
    }

    private Object rename(Req r, String type, String notFound, String permission, String denied)
            throws IOException, JSONException {
        JSONObject n = mStore.node(r.id(0));
        if (n == null || !n.getString("type").equals(type)) {
            throw ApiError.notFound(notFound);
        }
        require(r, n, permission, denied);
        JSONObject body = r.json();
        if (body.has("name")) {
            String name = checkName(body.getString("name"));
            if (sibling(n.getLong("parentId"), name, n.getLong("id")) != null) {
                throw ApiError.conflict("VALIDATION_NODE_ALREADY_EXISTS");
            }
            n.put("name", name);
            if (type.equals("file")) {
                updateMediaToken(n);
            }
        }
        n.put("updatedAt", System.currentTimeMillis());
        n.put("updatedBy", r.mUserId);
        // The paths below the node change too.
        long version = mStore.nextVersion();
        for (JSONObject d : subtree(n)) {
            d.put("branchVersion", version);
        }
        touch(n, version);
        return toJson(r, n);
    }

    private Object delete(Req r) throws IOException, JSONException {
        JSONArray ids = r.json().optJSONArray("nodeIds");
        if (ids == null || ids.length() == 0) {
            throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
        }
        List<JSONObject> targets = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject n = get(ids.getLong(i), "SERVER_NODE_NOT_FOUND");
            if (n.getString("type").equals("room")) {
                require(r, n, "manage", "PERMISSION_MANAGE_ERROR");
            } else {
                require(r, n, "delete", "PERMISSION_DELETE_ERROR");
            }
            targets.add(n);
        }
        Set<Long> parents = new HashSet<>();
        for (JSONObject n : targets) {
            if (mStore.node(n.getLong("id")) != null) {
                parents.add(n.getLong("parentId"));
                for (JSONObject d : subtree(n)) {
                    removeNode(d);
                }
            }
        }
        long version = mStore.nextVersion();
        for (long parentId : parents) {
            JSONObject parent = mStore.node(parentId);
            if (parent != null) {
                touch(parent, version);
            }
        }
        return Res.empty(204);
    }

    private void removeNode(JSONObject n) throws JSONException {
        long id = n.getLong("id");
        mStore.removeNode(id);
        if (n.has("blob")) {
            mStore.blob(n.getString("blob")).delete();
        }
        JSONArray keys = new JSONArray();
        for (JSONObject key : Store.list(mStore.mState.getJSONArray("fileKeys"))) {
            if (key.getLong("fileId") != id) {
                keys.put(key);
            }
        }
        mStore.mState.put("fileKeys", keys);
        for (JSONObject share : Store.values(mStore.section("downloadShares"))) {
            if (share.getLong("nodeId") == id) {
                mStore.section("downloadShares").remove(Long.toString(share.getLong("id")));
            }
        }
        for (JSONObject share : Store.values(mStore.section("uploadShares"))) {
            if (share.getLong("targetId") == id) {
                mStore.section("uploadShares").remove(Long.toString(share.getLong("id")));
            }
        }
    }

    private Object copyOrMove(Req r, boolean move) throws IOException, JSONException {
        long targetId = r.id(0);
        JSONObject target = mStore.node(targetId);
        if (target == null) {
            throw ApiError.notFound("SERVER_TARGET_NODE_NOT_FOUND");
        }
        if (target.getString("type").equals("file")) {
            throw ApiError.bad("VALIDATION_FILE_CAN_NOT_BE_TARGET_NODE");
        }
        require(r, target, "create", "PERMISSION_CREATE_ERROR");

        List<JSONObject> sources = new ArrayList<>();
        for (JSONObject item : Store.list(r.json().optJSONArray("items"))) {
            JSONObject source = mStore.node(item.optLong("id", -1));
            if (source == null) {
                throw ApiError.notFound("SERVER_SOURCE_NODE_NOT_FOUND");
            }
            sources.add(source);
        }
        if (sources.isEmpty()) {
            throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
        }
        long sourceParentId = sources.get(0).getLong("parentId");
        Set<String> names = new HashSet<>();
        for (JSONObject source : sources) {
            if (source.getString("type").equals("room")) {
                throw ApiError.bad(move ? "VALIDATION_CAN_NOT_MOVE_ROOM" : "VALIDATION_CAN_NOT_COPY_ROOM");
            }
            if (source.getLong("parentId") != sourceParentId) {
                throw ApiError.bad("VALIDATION_NODES_NOT_IN_SAME_PARENT");
            }
            if (sourceParentId == targetId) {
                throw ApiError.bad(move ? "VALIDATION_CAN_NOT_MOVE_NODE_TO_OWN_PLACE"
                        : "VALIDATION_CAN_NOT_COPY_NODE_TO_OWN_PLACE_WITHOUT_RENAME");
            }
            if (subtree(source).contains(target)) {
                throw ApiError.bad(move ? "VALIDATION_CAN_NOT_MOVE_TO_CHILD" : "VALIDATION_CAN_NOT_COPY_TO_CHILD");
            }
            boolean sourceEncrypted = encrypted(source);
            if (sourceEncrypted && !encrypted(target)) {
                throw ApiError.bad("VALIDATION_SOURCE_ROOM_ENCRYPTED");
            }
            if (!sourceEncrypted && encrypted(target)) {
                throw ApiError.bad("VALIDATION_TARGET_ROOM_ENCRYPTED");
            }
            if (move) {
                require(r, source, "delete", "PERMISSION_DELETE_ERROR");
            } else {
                require(r, source, "read", "PERMISSION_READ_ERROR");
            }
            String name = source.getString("name");
            if (sibling(targetId, name, -1) != null || !names.add(name.toLowerCase(Locale.ROOT))) {
                throw ApiError.conflict("VALIDATION_NODE_ALREADY_EXISTS");
            }
        }

        long version = mStore.nextVersion();
        JSONArray items = new JSONArray();
        for (JSONObject source : sources) {
            JSONObject result;
            if (move) {
                JSONObject oldParent = mStore.node(source.getLong("parentId"));
                source.put("parentId", targetId);
                for (JSONObject d : subtree(source)) {
                    d.put("branchVersion", version);
                    if (d.getString("type").equals("file")) {
                        updateMediaToken(d);
                    }
                }
                if (oldParent != null) {
                    touch(oldParent, version);
                }
                result = source;
            } else {
                result = copyTree(r, source, targetId, version);
            }
            items.put(toJson(r, result));
        }
        touch(target, version);
        return new JSONObject().put("items", items);
    }

    private JSONObject copyTree(Req r, JSONObject source, long parentId, long version)
            throws IOException, JSONException {
        JSONObject copy = newNode(r, source.getString("type"), source.getString("name"), parentId);
        copy.put("branchVersion", version);
        if (source.getString("type").equals("file")) {
            for (String key : new String[] {"size", "hash", "classification", "notes"}) {
                if (source.has(key)) {
                    copy.put(key, source.get(key));
                }
            }
            String blob = OAuth.randomToken();
            Files.copy(mStore.blob(source.getString("blob")).toPath(), mStore.blob(blob).toPath());
            copy.put("blob", blob);
            updateMediaToken(copy);
            for (JSONObject key : Store.list(mStore.mState.getJSONArray("fileKeys"))) {
                if (key.getLong("fileId") == source.getLong("id")) {
                    JSONObject keyCopy = new JSONObject(key.toString());
                    keyCopy.put("fileId", copy.getLong("id"));
                    mStore.mState.getJSONArray("fileKeys").put(keyCopy);
                }
            }
        } else {
            for (JSONObject child : mStore.children(source.getLong("id"))) {
                copyTree(r, child, copy.getLong("id"), version);
            }
        }
        return copy;
    }

    // Uploads: open a channel, stream the bytes, complete with the file key of an encrypted room.

    private Object openUpload(Req r) throws IOException, JSONException {
        JSONObject body = r.json();
        JSONObject parent = container(body.optLong("parentId", 0));
        require(r, parent, "create", "PERMISSION_CREATE_ERROR");
        String name = checkName(body.optString("name", ""));
        String strategy = body.optString("resolutionStrategy", "autorename");
        if (!strategy.equals("autorename") && !strategy.equals("overwrite") && !strategy.equals("fail")) {
            throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
        }
        resolveName(r, parent.getLong("id"), name, strategy);
        boolean encrypted = encrypted(parent);
        if (encrypted && mStore.user(r.mUserId).getJSONArray("keyPairs").length() == 0) {
            throw ApiError.bad("VALIDATION_USER_HAS_NO_KEY_PAIR");
        }
        int classification = body.optInt("classification", 2);
        if (classification < 1 || classification > 4) {
            throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
        }
        String uploadId = OAuth.randomToken();
        JSONObject upload = new JSONObject();
        upload.put("parentId", parent.getLong("id"));
        upload.put("name", name);
        upload.put("strategy", strategy);
        upload.put("classification", classification);
        upload.put("userId", r.mUserId);
        mUploads.put(uploadId, upload);
        return Res.json(201, new JSONObject().put("uploadId", uploadId).put("isEncrypted", encrypted));
    }

    /** Streams the request body to the channel's file; runs without the store lock. */
    Object receiveUpload(Req r) throws IOException, JSONException {
        JSONObject upload = mUploads.get(r.param(0));
        if (upload == null || upload.getLong("userId") != r.mUserId) {
            throw ApiError.notFound("API_NOT_FOUND");
        }
        File part = new File(mStore.mUploadDir, r.param(0) + ".part");
        MessageDigest md5 = md5();
        long size = 0;
        try (InputStream in = r.body(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                md5.update(buf, 0, n);
                size += n;
            }
        } catch (IOException e) {
            part.delete();
            mUploads.remove(r.param(0));
            throw e;
        }
        synchronized (upload) {
            upload.put("file", part.getAbsolutePath());
            upload.put("size", size);
            upload.put("hash", hex(md5.digest()));
        }
        return Res.empty(204);
    }

    private Object completeUpload(Req r) throws IOException, JSONException {
        JSONObject upload = mUploads.get(r.param(0));
        if (upload == null || upload.getLong("userId") != r.mUserId) {
            throw ApiError.notFound("API_NOT_FOUND");
        }
        if (!upload.has("file")) {
            throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
        }
        JSONObject parent = container(upload.getLong("parentId"));
        JSONObject fileKey = r.json().optJSONObject("fileKey");
        boolean encrypted = encrypted(parent);
        if (encrypted && fileKey == null) {
            throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
        }
        if (!encrypted && fileKey != null) {
            throw ApiError.bad("VALIDATION_ROOM_NOT_ENCRYPTED");
        }
        mUploads.remove(r.param(0));

        String name = resolveName(r, parent.getLong("id"), upload.getString("name"), upload.getString("strategy"));
        JSONObject file = sibling(parent.getLong("id"), name, -1);
        long now = System.currentTimeMillis();
        if (file == null) {
            file = newNode(r, "file", name, parent.getLong("id"));
        } else {
            mStore.blob(file.getString("blob")).delete();
            file.put("updatedAt", now);
            file.put("updatedBy", r.mUserId);
            removeFileKeys(file.getLong("id"));
        }
        String blob = OAuth.randomToken();
        Files.move(new File(upload.getString("file")).toPath(), mStore.blob(blob).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        file.put("blob", blob);
        file.put("size", upload.getLong("size"));
        file.put("hash", upload.getString("hash"));
        file.put("classification", upload.getInt("classification"));
        updateMediaToken(file);
        if (fileKey != null) {
            addFileKey(file.getLong("id"), r.mUserId, fileKey);
        }
        touch(file, mStore.nextVersion());
        return Res.json(201, toJson(r, file));
    }

    /** Returns the name to use, or throws when the strategy forbids the clash. */
    private String resolveName(Req r, long parentId, String name, String strategy) throws JSONException {
        JSONObject existing = sibling(parentId, name, -1);
        if (existing == null) {
            return name;
        }
        if (strategy.equals("fail")) {
            throw ApiError.conflict("VALIDATION_NODE_ALREADY_EXISTS");
        }
        if (strategy.equals("overwrite")) {
            if (!existing.getString("type").equals("file")) {
                throw ApiError.bad("VALIDATION_CAN_NOT_OVERWRITE_ROOM_FOLDER");
            }
            require(r, existing, "change", "PERMISSION_UPDATE_ERROR");
            return existing.getString("name");
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + extension;
            if (sibling(parentId, candidate, -1) == null) {
                return candidate;
            }
        }
    }

    // File keys (the crypto happens in the clients; the server only keeps the wrapped keys)

    private JSONObject fileKey(long fileId, long userId) throws JSONException {
        for (JSONObject key : Store.list(mStore.mState.getJSONArray("fileKeys"))) {
            if (key.getLong("fileId") == fileId && key.getLong("userId") == userId) {
                return key;
            }
        }
        return null;
    }

    private void addFileKey(long fileId, long userId, JSONObject fileKey) throws JSONException {
        for (String field : new String[] {"key", "iv", "tag", "version"}) {
            if (fileKey.optString(field, "").isEmpty()) {
                throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
            }
        }
        JSONObject key = keyJson(fileKey);
        key.put("fileId", fileId);
        key.put("userId", userId);
        mStore.mState.getJSONArray("fileKeys").put(key);
    }

    private void removeFileKeys(long fileId) throws JSONException {
        JSONArray rest = new JSONArray();
        for (JSONObject key : Store.list(mStore.mState.getJSONArray("fileKeys"))) {
            if (key.getLong("fileId") != fileId) {
                rest.put(key);
            }
        }
        mStore.mState.put("fileKeys", rest);
    }

    private static JSONObject keyJson(JSONObject key) throws JSONException {
        JSONObject json = new JSONObject();
        for (String field : new String[] {"key", "iv", "tag", "version"}) {
            json.put(field, key.getString(field));
        }
        return json;
    }

    /**
     * Lists, for the encrypted files below node_id, the users who have a key pair but no file key,
     * with their public key and the caller's own file key, so that the caller can wrap the key.
     */
    private Object missingFileKeys(Req r) throws JSONException {
        JSONObject node = get(r.qLong("node_id", -1), "SERVER_NODE_NOT_FOUND");
        long limit = r.qLong("limit", 100);
        JSONArray items = new JSONArray();
        int total = 0;
        for (JSONObject file : subtree(node)) {
            if (!file.getString("type").equals("file") || !encrypted(file)) {
                continue;
            }
            JSONObject own = fileKey(file.getLong("id"), r.mUserId);
            for (JSONObject user : Store.values(mStore.section("users"))) {
                JSONArray keyPairs = user.getJSONArray("keyPairs");
                if (own == null || keyPairs.length() == 0 || fileKey(file.getLong("id"), user.getLong("id")) != null) {
                    continue;
                }
                total++;
                if (items.length() < limit) {
                    JSONObject item = new JSONObject();
                    item.put("fileId", file.getLong("id"));
                    item.put("userId", user.getLong("id"));
                    JSONObject publicKey = new JSONObject();
                    publicKey.put("version", keyPairs.getJSONObject(0).getString("version"));
                    publicKey.put("publicKey", keyPairs.getJSONObject(0).getString("publicKey"));
                    item.put("publicKey", publicKey);
                    item.put("fileKey", keyJson(own));
                    items.put(item);
                }
            }
        }
        return new JSONObject().put("items", items).put("range", new JSONObject().put("total", total));
    }

    private Object setFileKeys(Req r) throws IOException, JSONException {
        for (JSONObject item : Store.list(r.json().optJSONArray("items"))) {
            JSONObject file = file(item.optLong("fileId", -1));
            if (!encrypted(file)) {
                throw ApiError.bad("VALIDATION_ROOM_NOT_ENCRYPTED");
            }
            JSONObject user = mStore.user(item.optLong("userId", -1));
            if (user == null) {
                throw ApiError.notFound("SERVER_USER_NOT_FOUND");
            }
            JSONObject fileKey = item.optJSONObject("fileKey");
            if (fileKey == null || Account.keyPair(user, fileKey.optString("version")) == null) {
                throw ApiError.bad("VALIDATION_USER_KEY_PAIR_INVALID");
            }
            if (fileKey(file.getLong("id"), user.getLong("id")) == null) {
                addFileKey(file.getLong("id"), user.getLong("id"), fileKey);
            }
        }
        return Res.empty(204);
    }

    // Media URLs: /mediaserver/image/{token}/{width}x{height}, no bearer token (the token is the key)

    Object media(Req r) throws IOException, JSONException {
        File blob = null;
        synchronized (mStore) {
            for (JSONObject n : mStore.nodes()) {
                if (r.param(0).equals(n.optString("mediaToken", null))) {
                    blob = mStore.blob(n.getString("blob"));
                }
            }
        }
        String[] size = r.param(1).split("x");
        if (blob == null || size.length != 2) {
            throw ApiError.notFound("API_NOT_FOUND");
        }
        byte[] image;
        try {
            image = Images.scaled(blob, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        } catch (NumberFormatException e) {
            throw ApiError.notFound("API_NOT_FOUND");
        }
        if (image == null) {
            throw ApiError.notFound("API_NOT_FOUND");
        }
        return Res.bytes(image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
    }

    // Helpers

    private JSONObject newNode(Req r, String type, String name, long parentId) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject n = new JSONObject();
        n.put("id", mStore.newId());
        n.put("type", type);
        n.put("name", name);
        n.put("parentId", parentId);
        n.put("branchVersion", 0L);
        n.put("createdAt", now);
        n.put("createdBy", r.mUserId);
        n.put("updatedAt", now);
        n.put("updatedBy", r.mUserId);
        n.put("favorites", new JSONArray());
        mStore.putNode(n);
        return n;
    }

    /** Images outside encrypted rooms get a media token; other files lose theirs. */
    private void updateMediaToken(JSONObject file) throws JSONException {
        if (IMAGE_NAME.matcher(file.getString("name")).matches() && !encrypted(file)) {
            if (!file.has("mediaToken")) {
                file.put("mediaToken", OAuth.randomToken());
            }
        } else {
            file.remove("mediaToken");
        }
    }

    JSONObject get(long id, String notFound) throws JSONException {
        JSONObject n = mStore.node(id);
        if (n == null) {
            throw ApiError.notFound(notFound);
        }
        return n;
    }

    private JSONObject file(long id) throws JSONException {
        JSONObject n = mStore.node(id);
        if (n == null || !n.getString("type").equals("file")) {
            throw ApiError.notFound("SERVER_FILE_NOT_FOUND");
        }
        return n;
    }

    /** A room or folder that can hold new nodes. */
    private JSONObject container(long id) throws JSONException {
        JSONObject n = get(id, "SERVER_NODE_NOT_FOUND");
        if (n.getString("type").equals("file")) {
            throw ApiError.bad("VALIDATION_FILE_CAN_NOT_BE_TARGET_NODE");
        }
        return n;
    }

    private static String checkName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw ApiError.bad("VALIDATION_FIELD_CAN_NOT_BE_EMPTY");
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw ApiError.bad("VALIDATION_FIELD_MAX_LENGTH_EXCEEDED");
        }
        if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || !name.equals(name.trim())) {
            throw ApiError.bad("VALIDATION_FILE_NAME_INVALID");
        }
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) < 0x20) {
                throw ApiError.bad("VALIDATION_FILE_NAME_INVALID");
            }
        }
        return name;
    }

    /** A child of parentId with the name (ignoring case), other than the node exceptId. */
    private JSONObject sibling(long parentId, String name, long exceptId) throws JSONException {
        for (JSONObject n : mStore.children(parentId)) {
            if (n.getString("name").equalsIgnoreCase(name) && n.getLong("id") != exceptId) {
                return n;
            }
        }
        return null;
    }

    List<JSONObject> subtree(JSONObject node) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        result.add(node);
        for (int i = 0; i < result.size(); i++) {
            if (!result.get(i).getString("type").equals("file")) {
                result.addAll(mStore.children(result.get(i).getLong("id")));
            }
        }
        return result;
    }

    /** Sets the node and all its ancestors to the version. */
    private void touch(JSONObject node, long version) throws JSONException {
        for (JSONObject n = node; n != null; n = mStore.node(n.getLong("parentId"))) {
            n.put("branchVersion", version);
        }
    }

    /** The room the node lies in (the node itself for a room). */
    JSONObject room(JSONObject node) throws JSONException {
        JSONObject n = node;
        while (n != null && !n.getString("type").equals("room")) {
            n = mStore.node(n.getLong("parentId"));
        }
        return n;
    }

    boolean encrypted(JSONObject node) throws JSONException {
        JSONObject room = room(node);
        return room != null && room.optBoolean("encrypted", false);
    }

    String parentPath(JSONObject node) throws JSONException {
        StringBuilder path = new StringBuilder("/");
        for (JSONObject p = mStore.node(node.getLong("parentId")); p != null; p = mStore.node(p.getLong("parentId"))) {
            path.insert(0, "/" + p.getString("name"));
        }
        return path.toString();
    }

    /** The user's permission on the node; requests under /admin and other users have all. */
    boolean permitted(Req r, JSONObject node, String permission) throws JSONException {
        // Only the user Store.USER_ID is ever restricted here, and only by the room's own
        // permission flags, each of which defaults to true when absent. Every other user, and
        // every request under /admin, is granted every permission. A real server checks each
        // user's own rights.
        if (r.mAdmin || r.mUserId != Store.USER_ID) {
            return true;
        }
        JSONObject room = room(node);
        JSONObject permissions = room != null ? room.optJSONObject("permissions") : null;
        return permissions == null || permissions.optBoolean(permission, true);
    }

    void require(Req r, JSONObject node, String permission, String code) throws JSONException {
        if (!permitted(r, node, permission)) {
            throw ApiError.forbidden(code);
        }
    }

    /** Rooms are always visible; what lies in a room needs its read permission. */
    private boolean readable(Req r, JSONObject node) throws JSONException {
        return node.getString("type").equals("room") || permitted(r, node, "read");
    }

    private static boolean isFavorite(JSONObject node, long userId) throws JSONException {
        JSONArray favorites = node.getJSONArray("favorites");
        for (int i = 0; i < favorites.length(); i++) {
            if (favorites.getLong(i) == userId) {
                return true;
            }
        }
        return false;
    }

    JSONObject toJson(Req r, JSONObject n) throws JSONException {
        String type = n.getString("type");
        long id = n.getLong("id");
        JSONObject j = new JSONObject();
        j.put("id", id);
        j.put("type", type);
        j.put("name", n.getString("name"));
        if (n.getLong("parentId") != 0) {
            j.put("parentId", n.getLong("parentId"));
        }
        j.put("parentPath", parentPath(n));
        long size = 0;
        for (JSONObject d : subtree(n)) {
            size += d.optLong("size", 0);
        }
        j.put("size", size);
        j.put("branchVersion", n.getLong("branchVersion"));
        if (type.equals("file")) {
            j.put("hash", n.getString("hash"));
            j.put("classification", n.getInt("classification"));
            if (n.has("mediaToken")) {
                j.put("mediaToken", n.getString("mediaToken"));
            }
        } else {
            j.put("cntChildren", mStore.children(id).size());
        }
        j.put("createdAt", iso(n.getLong("createdAt")));
        j.put("createdBy", userInfo(n.getLong("createdBy")));
        j.put("updatedAt", iso(n.getLong("updatedAt")));
        j.put("updatedBy", userInfo(n.getLong("updatedBy")));
        if (n.has("notes")) {
            j.put("notes", n.getString("notes"));
        }
        int downloadShares = 0;
        for (JSONObject share : Store.values(mStore.section("downloadShares"))) {
            downloadShares += share.getLong("nodeId") == id ? 1 : 0;
        }
        int uploadShares = 0;
        for (JSONObject share : Store.values(mStore.section("uploadShares"))) {
            uploadShares += share.getLong("targetId") == id ? 1 : 0;
        }
        j.put("cntDownloadShares", downloadShares);
        j.put("cntUploadShares", uploadShares);
        j.put("isEncrypted", encrypted(n));
        j.put("isFavorite", isFavorite(n, r.mUserId));
        JSONObject permissions = new JSONObject();
        for (String permission : PERMISSIONS) {
            permissions.put(permission, permitted(r, n, permission));
        }
        j.put("permissions", permissions);
        return j;
    }

    private JSONObject userInfo(long userId) throws JSONException {
        return new JSONObject().put("id", userId).put("displayName", Account.displayName(mStore, userId));
    }

    static String iso(long millis) {
        return isoFormat().format(new Date(millis));
    }

    static long parseIso(String text) {
        try {
            return isoFormat().parse(text).getTime();
        } catch (ParseException e) {
            throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
