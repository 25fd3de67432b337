// Stand-in for the file-storage SDK's node API (reached through PelladexClient.nodes()): rooms, folders, files, transfers and file keys.
package com.pelladex.sdk;

import com.pelladex.sdk.error.PelladexApiCode;
import com.pelladex.sdk.error.PelladexApiException;
import com.pelladex.sdk.error.PelladexCryptoException;
import com.pelladex.sdk.error.PelladexException;
import com.pelladex.sdk.error.PelladexFileIOException;
import com.pelladex.sdk.error.PelladexFileNotFoundException;
import com.pelladex.sdk.error.PelladexNetIOInterruptedException;
import com.pelladex.sdk.filter.GetNodesFilters;
import com.pelladex.sdk.filter.SearchNodesFilters;
import com.pelladex.sdk.internal.Json;
import com.pelladex.sdk.internal.Rest;
import com.pelladex.sdk.internal.crypto.Crypto;
import com.pelladex.sdk.model.CopyNodesRequest;
import com.pelladex.sdk.model.CreateFolderRequest;
import com.pelladex.sdk.model.CreateRoomRequest;
import com.pelladex.sdk.model.DeleteNodesRequest;
import com.pelladex.sdk.model.FileDownloadCallback;
import com.pelladex.sdk.model.FileUploadCallback;
import com.pelladex.sdk.model.FileUploadRequest;
import com.pelladex.sdk.model.MoveNodesRequest;
import com.pelladex.sdk.model.Node;
import com.pelladex.sdk.model.NodeList;
import com.pelladex.sdk.model.NodeType;
import com.pelladex.sdk.model.UpdateFileRequest;
import com.pelladex.sdk.model.UpdateFolderRequest;
import com.pelladex.sdk.model.UpdateRoomRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * In encrypted rooms uploads are encrypted with a new AES key per file, which is stored on the
 * server wrapped with the user's public key; downloads unwrap it with the private key that the
 * encryption password unlocks.
 */
public class Nodes {

    private static final int BUFFER_SIZE = 65536;

    private final PelladexClient mClient;
    private final Rest mRest;
    private final Map<String, Thread> mAsyncDownloads = new ConcurrentHashMap<>();

    Nodes(PelladexClient client) {
        mClient = client;
        mRest = client.rest();
    }

    // Reading

    public Node getNode(long nodeId) throws PelladexException {
        return new Node(mRest.getJson(mRest.url("api/v4/nodes/" + nodeId).build()));
    }

    public NodeList getNodes(long parentId, int offset, int limit) throws PelladexException {
        return getNodes(parentId, null, offset, limit);
    }

    public NodeList getNodes(long parentId, GetNodesFilters filters) throws PelladexException {
        return list(childrenUrl(parentId, filters));
    }

    public NodeList getNodes(long parentId, GetNodesFilters filters, int offset, int limit) throws PelladexException {
        return list(page(childrenUrl(parentId, filters), offset, limit));
    }

    /** Searches the parent's subtree (the parent itself included; parent 0 means everything). */
    public NodeList searchNodes(long parentId, String searchString, SearchNodesFilters filters)
            throws PelladexException {
        return list(searchUrl(parentId, searchString, filters));
    }

    public NodeList searchNodes(long parentId, String searchString, SearchNodesFilters filters, int offset,
                                int limit) throws PelladexException {
        return list(page(searchUrl(parentId, searchString, filters), offset, limit));
    }

    public NodeList getFavorites() throws PelladexException {
        return list(mRest.url("api/v4/nodes/favorites"));
    }

    private HttpUrl.Builder childrenUrl(long parentId, GetNodesFilters filters) {
        HttpUrl.Builder url = mRest.url("api/v4/nodes").addQueryParameter("parent_id", Long.toString(parentId));
        if (filters != null) {
            filters.apply(url);
        }
        return url;
    }

    private HttpUrl.Builder searchUrl(long parentId, String searchString, SearchNodesFilters filters) {
        HttpUrl.Builder url = mRest.url("api/v4/nodes/search")
                .addQueryParameter("parent_id", Long.toString(parentId))
                .addQueryParameter("search_string", searchString);
        if (filters != null) {
            filters.apply(url);
        }
        return url;
    }

    private static HttpUrl.Builder page(HttpUrl.Builder url, int offset, int limit) {
        return url.addQueryParameter("offset", Integer.toString(offset)).addQueryParameter("limit", Integer.toString(limit));
    }

    private NodeList list(HttpUrl.Builder url) throws PelladexException {
        return new NodeList(mRest.getJson(url.build()));
    }

    // Writing

    public Node createRoom(CreateRoomRequest request) throws PelladexException {
        return new Node(mRest.sendJson("POST", mRest.url("api/v4/nodes/rooms").build(), request.toJson()));
    }

    public Node createFolder(CreateFolderRequest request) throws PelladexException {
        return new Node(mRest.sendJson("POST", mRest.url("api/v4/nodes/folders").build(), request.toJson()));
    }

    public Node updateRoom(UpdateRoomRequest request) throws PelladexException {
        return update("rooms", request.toJson());
    }

    public Node updateFolder(UpdateFolderRequest request) throws PelladexException {
        return update("folders", request.toJson());
    }

    public Node updateFile(UpdateFileRequest request) throws PelladexException {
        return update("files", request.toJson());
    }

    private Node update(String kind, JSONObject json) throws PelladexException {
        HttpUrl url = mRest.url("api/v4/nodes/" + kind + "/" + json.optLong("id")).build();
        return new Node(mRest.sendJson("PUT", url, json));
    }

    public void markFavorite(long nodeId) throws PelladexException {
        mRest.sendJson("POST", mRest.url("api/v4/nodes/" + nodeId + "/favorite").build(), new JSONObject());
    }

    public void unmarkFavorite(long nodeId) throws PelladexException {
        mRest.delete(mRest.url("api/v4/nodes/" + nodeId + "/favorite").build());
    }

    /** Returns the copies. */
    public NodeList copyNodes(CopyNodesRequest request) throws PelladexException {
        JSONObject json = request.toJson();
        HttpUrl url = mRest.url("api/v4/nodes/" + json.optLong("targetId") + "/copy_to").build();
        return new NodeList(mRest.sendJson("POST", url, json));
    }

    /** Returns the moved nodes. */
    public NodeList moveNodes(MoveNodesRequest request) throws PelladexException {
        JSONObject json = request.toJson();
        HttpUrl url = mRest.url("api/v4/nodes/" + json.optLong("targetId") + "/move_to").build();
        return new NodeList(mRest.sendJson("POST", url, json));
    }

    public void deleteNodes(DeleteNodesRequest request) throws PelladexException {
        mRest.sendJson("DELETE", mRest.url("api/v4/nodes").build(), request.toJson());
    }

    // Uploads

    /**
     * Uploads synchronously. size may be -1 (unknown). The callback (may be null) hears onStarted,
     * onRunning and then onFinished or onFailed (the exception follows). An interrupted thread
     * gets only the PelladexNetIOInterruptedException: the caller reports the cancel from it.
     */
    public Node uploadFile(String uploadId, FileUploadRequest request, InputStream in, long size,
                           FileUploadCallback callback) throws PelladexException {
        if (callback != null) {
            callback.onStarted(uploadId);
        }
        try {
            Node node = upload(uploadId, request, in, size, callback);
            if (callback != null) {
                callback.onFinished(uploadId, node);
            }
            return node;
        } catch (PelladexNetIOInterruptedException e) {
            throw e;
        } catch (PelladexException e) {
            if (callback != null) {
                callback.onFailed(uploadId, e);
            }
            throw e;
        }
    }

    private Node upload(final String uploadId, FileUploadRequest request, final InputStream in, final long size,
                        final FileUploadCallback callback) throws PelladexException {
        JSONObject channel = mRest.sendJson("POST", mRest.url("api/v4/nodes/files/uploads").build(), request.toJson());
        String channelId = channel.optString("uploadId");
        boolean encrypted = channel.optBoolean("isEncrypted");

        JSONObject ownKeyPair = null;
        byte[] fileKey = null;
        byte[] iv = null;
        if (encrypted) {
            JSONArray keyPairs = mRest.getJsonArray(mRest.url("api/v4/user/account/keypairs").build());
            if (keyPairs.length() == 0) {
                throw new PelladexApiException(PelladexApiCode.VALIDATION_USER_HAS_NO_KEY_PAIR, "No key pair.");
            }
            ownKeyPair = keyPairs.optJSONObject(0);
            fileKey = Crypto.random(32);
            iv = Crypto.random(12);
        }
        final Crypto.FileCipher cipher = encrypted ? new Crypto.FileCipher(true, fileKey, iv) : null;
        final IOException[] sourceError = new IOException[1];

        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                // GCM leaves the length unchanged; the tag travels with the file key.
                return size >= 0 ? size : -1;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] buf = new byte[BUFFER_SIZE];
                long done = 0;
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("The upload was interrupted.");
                    }
                    int n;
                    try {
                        n = in.read(buf);
                    } catch (IOException e) {
                        sourceError[0] = e;
                        throw e;
                    }
                    if (n == -1) {
                        break;
                    }
                    sink.write(cipher != null ? cipher.update(buf, 0, n) : Arrays.copyOf(buf, n));
                    done += n;
                    if (callback != null) {
                        callback.onRunning(uploadId, done, size >= 0 ? size : done);
                    }
                }
                if (cipher != null) {
                    try {
                        sink.write(cipher.finishEncryption());
                    } catch (PelladexCryptoException e) {
                        throw new IOException(e);
                    }
                }
            }
        };
        HttpUrl url = mRest.url("api/v4/uploads/" + channelId).build();
        try {
            mRest.send(new Request.Builder().url(url).put(body), false).close();
        } catch (PelladexException e) {
            if (sourceError[0] != null) {
                throw new PelladexFileIOException("The file could not be read.", sourceError[0]);
            }
            throw e;
        }

        JSONObject complete = new JSONObject();
        if (encrypted) {
            JSONObject key = new JSONObject();
            Json.put(key, "key", Crypto.wrapKey(fileKey, Crypto.publicKey(ownKeyPair.optString("publicKey"))));
            Json.put(key, "iv", Crypto.base64(iv));
            Json.put(key, "tag", Crypto.base64(cipher.getTag()));
            Json.put(key, "version", ownKeyPair.optString("version"));
            Json.put(complete, "fileKey", key);
        }
        return new Node(mRest.sendJson("PUT", mRest.url("api/v4/uploads/" + channelId + "/complete").build(), complete));
    }

    // Downloads

    /** Downloads into the file (removed again on failure); callbacks as for the stream variant. */
    public void downloadFile(String downloadId, long nodeId, File target, FileDownloadCallback callback)
            throws PelladexException {
        if (callback != null) {
            callback.onStarted(downloadId);
        }
        try {
            OutputStream out;
            try {
                out = new FileOutputStream(target);
            } catch (FileNotFoundException e) {
                throw new PelladexFileNotFoundException("Can't open " + target, e);
            }
            try {
                download(downloadId, nodeId, out, callback);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    // Already reported by the write that failed, if any.
                }
            }
            if (callback != null) {
                callback.onFinished(downloadId);
            }
        } catch (PelladexException e) {
            target.delete();
            terminal(downloadId, callback, e);
            throw e;
        }
    }

    /**
     * Downloads synchronously into the stream (left open). The callback (may be null) hears
     * onStarted, onRunning and then onFinished or onFailed (the exception follows). An interrupted
     * thread gets only the PelladexNetIOInterruptedException, as for uploads.
     */
    public void downloadFile(String downloadId, long nodeId, OutputStream out, FileDownloadCallback callback)
            throws PelladexException {
        if (callback != null) {
            callback.onStarted(downloadId);
        }
        try {
            download(downloadId, nodeId, out, callback);
            if (callback != null) {
                callback.onFinished(downloadId);
            }
        } catch (PelladexException e) {
            terminal(downloadId, callback, e);
            throw e;
        }
    }

    private static void terminal(String id, FileDownloadCallback callback, PelladexException e) {
        if (callback != null && !(e instanceof PelladexNetIOInterruptedException)) {
            callback.onFailed(id, e);
        }
    }

    private void download(String downloadId, long nodeId, OutputStream out, FileDownloadCallback callback)
            throws PelladexException {
        Node node = getNode(nodeId);
        if (node.getType() != NodeType.FILE) {
            throw new PelladexApiException(PelladexApiCode.SERVER_FILE_NOT_FOUND, "Node " + nodeId + " is no file.");
        }
        Crypto.FileCipher cipher = null;
        byte[] tag = null;
        if (node.isEncrypted()) {
            JSONObject key = mRest.getJson(mRest.url("api/v4/nodes/files/" + nodeId + "/user_file_key").build());
            byte[] fileKey = Crypto.unwrapKey(key.optString("key"), mClient.privateKey(key.optString("version")));
            cipher = new Crypto.FileCipher(false, fileKey, Crypto.unbase64(key.optString("iv")));
            tag = Crypto.unbase64(key.optString("tag"));
        }

        Response response = mRest.send(new Request.Builder().url(
                mRest.url("api/v4/nodes/files/" + nodeId + "/download").build()), true);
        try {
            InputStream in = response.body().byteStream();
            byte[] buf = new byte[BUFFER_SIZE];
            long done = 0;
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new PelladexNetIOInterruptedException("The download was interrupted.");
                }
                int n;
                try {
                    n = in.read(buf);
                } catch (IOException e) {
                    throw Rest.netError(e);
                }
                if (n == -1) {
                    break;
                }
                write(out, cipher != null ? cipher.update(buf, 0, n) : Arrays.copyOf(buf, n));
                done += n;
                if (callback != null) {
                    callback.onRunning(downloadId, done, node.getSize());
                }
            }
            if (cipher != null) {
                write(out, cipher.finishDecryption(tag));
            }
        } finally {
            response.close();
        }
    }

    private static void write(OutputStream out, byte[] bytes) throws PelladexFileIOException {
        if (bytes.length == 0) {
            return;
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new PelladexFileIOException("The target could not be written.", e);
        }
    }

    /**
     * Starts the download on a worker thread and returns at once. On that thread the callback
     * hears onStarted, then onRunning, then exactly one of onFinished, onCanceled (see
     * cancelDownloadFileAsync) and onFailed.
     */
    public void startDownloadFileAsync(final String jobId, final long nodeId, final OutputStream out,
                                       final FileDownloadCallback callback) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadFile(jobId, nodeId, out, callback);
                } catch (PelladexNetIOInterruptedException e) {
                    if (callback != null) {
                        callback.onCanceled(jobId);
                    }
                } catch (PelladexException e) {
                    // The callback has had its onFailed.
                } finally {
                    mAsyncDownloads.remove(jobId);
                }
            }
        }, "PelladexDownload-" + jobId);
        mAsyncDownloads.put(jobId, worker);
        worker.start();
    }

    /** Interrupts the job's transfer; its callback then hears onCanceled. */
    public void cancelDownloadFileAsync(String jobId) {
        Thread worker = mAsyncDownloads.get(jobId);
        if (worker != null) {
            worker.interrupt();
        }
    }

    // File keys and media

    /**
     * Wraps the file keys that users with a key pair miss for the encrypted files at or below the
     * node (at most limit of them): each is unwrapped with the user's own private key and wrapped
     * again with the other user's public key.
     */
    public void generateMissingFileKeys(long nodeId, int limit) throws PelladexException {
        JSONObject missing = mRest.getJson(mRest.url("api/v4/nodes/missing_file_keys")
                .addQueryParameter("node_id", Long.toString(nodeId))
                .addQueryParameter("limit", Integer.toString(limit)).build());
        JSONArray items = missing.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return;
        }
        JSONArray keys = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject own = item.optJSONObject("fileKey");
            JSONObject publicKey = item.optJSONObject("publicKey");
            byte[] fileKey = Crypto.unwrapKey(own.optString("key"), mClient.privateKey(own.optString("version")));
            JSONObject wrapped = new JSONObject();
            Json.put(wrapped, "key", Crypto.wrapKey(fileKey, Crypto.publicKey(publicKey.optString("publicKey"))));
            Json.put(wrapped, "iv", own.optString("iv"));
            Json.put(wrapped, "tag", own.optString("tag"));
            Json.put(wrapped, "version", publicKey.optString("version"));
            JSONObject entry = new JSONObject();
            Json.put(entry, "fileId", item.optLong("fileId"));
            Json.put(entry, "userId", item.optLong("userId"));
            Json.put(entry, "fileKey", wrapped);
            keys.put(entry);
        }
        mRest.sendJson("POST", mRest.url("api/v4/nodes/files/keys").build(), Json.put(new JSONObject(), "items", keys));
    }

    /**
     * The URL of the node's image scaled to fit width x height. It needs no token: 200 gives the
     * image, anything else an error.
     */
    public URL buildMediaUrl(String mediaToken, int width, int height) {
        return mRest.url("mediaserver/image/" + mediaToken + "/" + width + "x" + height).build().url();
    }
}
