// Stand-in server: one small program standing in for the file-storage server, its OAuth sign-in, the branding service and the feedback service.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Binds to 127.0.0.1 and keeps its whole state in the data folder. Paths:
 * /oauth/* (sign-in), /api/v4/* (the SDK's API, bearer token needed except /api/v4/public/*),
 * /mediaserver/image/{token}/{w}x{h} (scaled images), /branding/api/v1/public/* (branding),
 * /feedback/api/v1/feedback (feedback), and /admin/* (the same API acting as another user without
 * a token, plus a few test endpoints).
 */
public final class StandInServer {

    private static final String LOG_TAG = "StandInServer";

    private final HttpServer mHttp;
    private final ExecutorService mPool;
    private final Store mStore;
    private final OAuth mOAuth;
    private final Account mAccount;
    private final Nodes mNodes;
    private final Shares mShares;
    private final Branding mBranding;

    private StandInServer(HttpServer http, Store store) {
        mHttp = http;
        mStore = store;
        mOAuth = new OAuth(store);
        mAccount = new Account(store);
        mNodes = new Nodes(store);
        mShares = new Shares(store, mNodes);
        mBranding = new Branding(store);
        mPool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, LOG_TAG);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with its state in dataDir. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dataDir.mkdirs();
        Store store = Store.open(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        final StandInServer server = new StandInServer(http, store);
        server.mBranding.createMissingImages();
        http.createContext("/", server::handle);
        http.setExecutor(server.mPool);
        http.start();
        return server;
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The base URL to give the app as its server URL. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
    }

    /** Arguments: port and data folder. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: StandInServer <port> <data folder>");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server listening on " + server.url() + " with data in "
                + new File(args[1]).getAbsolutePath());
    }

    // Request handling

    private void handle(HttpExchange exchange) {
        try {
            Req req = new Req(exchange);
            Object result;
            try {
                result = dispatch(req);
            } catch (ApiError e) {
                result = error(e);
            } catch (IOException e) {
                // Mostly a client that broke off a transfer.
                System.err.println(LOG_TAG + ": " + req.mMethod + " " + req.mPath + ": " + e);
                result = error(new ApiError(500, "SERVER_UNKNOWN_ERROR", String.valueOf(e)));
            } catch (Exception e) {
                e.printStackTrace();
                result = error(new ApiError(500, "SERVER_UNKNOWN_ERROR", String.valueOf(e)));
            }
            send(exchange, result);
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        // Routes that stream request or answer bytes keep the lock only for their look-ups.
        if (r.is("PUT", "/api/v4/uploads/{}")) {
            synchronized (mStore) {
                authenticate(r);
            }
            return mNodes.receiveUpload(r);
        }
        if (r.is("GET", "/mediaserver/image/{}/{}")) {
            return mNodes.media(r);
        }

        synchronized (mStore) {
            Object result = dispatchLocked(r);
            if (result == null) {
                throw ApiError.notFound("API_NOT_FOUND");
            }
            if (!r.mMethod.equals("GET") && !r.mMethod.equals("HEAD")) {
                mStore.save();
            }
            return result;
        }
    }

    private Object dispatchLocked(Req r) throws Exception {
        if (r.mAdmin) {
            Object result = mAccount.admin(r);
            if (result == null) {
                result = mNodes.admin(r);
            }
            if (result == null) {
                result = mBranding.admin(r);
            }
            if (result != null) {
                return result;
            }
        }
        String path = r.mPath;
        if (path.startsWith("/oauth/")) {
            return mOAuth.route(r);
        }
        if (path.startsWith("/branding/") || path.startsWith("/feedback/")) {
            return mBranding.route(r);
        }
        if (path.startsWith("/api/v4/")) {
            if (!path.startsWith("/api/v4/public/")) {
                authenticate(r);
            }
            Object result = mAccount.route(r);
            if (result == null) {
                result = mNodes.route(r);
            }
            if (result == null) {
                result = mShares.route(r);
            }
            return result;
        }
        return null;
    }

    /** Checks the bearer token and sets the acting user. Requests under /admin need none. */
    private void authenticate(Req r) throws JSONException {
        if (r.mAdmin) {
            return;
        }
        String header = r.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw ApiError.unauthorized("AUTH_UNAUTHORIZED");
        }
        JSONObject token = mStore.section("accessTokens").optJSONObject(header.substring(7).trim());
        if (token == null || token.getLong("expiresAt") < System.currentTimeMillis()) {
            throw ApiError.unauthorized("AUTH_UNAUTHORIZED");
        }
        r.mUserId = token.getLong("userId");
    }

    private static Res error(ApiError e) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", e.mStatus);
            body.put("message", e.getMessage());
            body.put("errorCode", e.mCode);
            return Res.json(e.mStatus, body);
        } catch (JSONException je) {
            throw new IllegalStateException(je);
        }
    }

    private static void send(HttpExchange exchange, Object result) throws IOException {
        Res res;
        if (result instanceof Res) {
            res = (Res) result;
        } else if (result instanceof JSONObject || result instanceof JSONArray) {
            res = Res.json(200, result);
        } else {
            res = Res.json(200, String.valueOf(result));
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (res.mContentType != null) {
            exchange.getResponseHeaders().set("Content-Type", res.mContentType);
        }
        if (res.mLocation != null) {
            exchange.getResponseHeaders().set("Location", res.mLocation);
        }
        if (res.mFile != null) {
            long length = res.mFile.length();
            exchange.sendResponseHeaders(res.mStatus, head ? -1 : (length == 0 ? -1 : length));
            if (!head && length > 0) {
                try (InputStream in = new FileInputStream(res.mFile);
                     OutputStream out = exchange.getResponseBody()) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } else if (res.mBytes != null && res.mBytes.length > 0 && !head) {
            exchange.sendResponseHeaders(res.mStatus, res.mBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.mBytes);
            }
        } else {
            exchange.sendResponseHeaders(res.mStatus, -1);
        }
    }
}
