// Stand-in server: one request with its query, path parameters and the acting user.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {

    final HttpExchange mExchange;
    final String mMethod;
    /** The path without the "/admin" prefix. */
    final String mPath;
    /** True for requests under /admin: they act as the other user and skip token and permission checks. */
    final boolean mAdmin;
    final Map<String, String> mQuery;
    final List<String> mParams = new ArrayList<>();
    long mUserId;
    private JSONObject mJson;

    Req(HttpExchange exchange) {
        mExchange = exchange;
        mMethod = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        mAdmin = path.equals("/admin") || path.startsWith("/admin/");
        mPath = mAdmin ? path.substring("/admin".length()) : path;
        mQuery = parseForm(exchange.getRequestURI().getRawQuery());
        mUserId = mAdmin ? Store.OTHER_USER_ID : Store.USER_ID;
    }

    /** Matches the method and a pattern whose "{}" segments are collected as parameters. */
    boolean is(String method, String pattern) {
        if (!mMethod.equals(method) && !(method.equals("GET") && mMethod.equals("HEAD"))) {
            return false;
        }
        String[] want = pattern.split("/");
        String[] have = mPath.split("/");
        if (want.length != have.length) {
            return false;
        }
        List<String> params = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("{}")) {
                params.add(decode(have[i]));
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        mParams.clear();
        mParams.addAll(params);
        return true;
    }

    String param(int i) {
        return mParams.get(i);
    }

    long id(int i) {
        try {
            return Long.parseLong(mParams.get(i));
        } catch (NumberFormatException e) {
            throw ApiError.notFound("API_NOT_FOUND");
        }
    }

    String q(String name) {
        return mQuery.get(name);
    }

    long qLong(String name, long fallback) {
        String v = mQuery.get(name);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
        }
    }

    InputStream body() {
        return mExchange.getRequestBody();
    }

    JSONObject json() throws IOException {
        if (mJson == null) {
            String text = new String(readAll(body()), StandardCharsets.UTF_8).trim();
            try {
                mJson = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw ApiError.bad("VALIDATION_UNKNOWN_ERROR");
            }
        }
        return mJson;
    }

    Map<String, String> form() throws IOException {
        return parseForm(new String(readAll(body()), StandardCharsets.UTF_8));
    }

    String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(decode(pair), "");
            } else {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
