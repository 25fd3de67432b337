// Part of the stand-in for the file-storage SDK (com.pelladex.sdk): reads and writes the JSON of the stand-in server.
package com.pelladex.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Missing fields read as null; dates travel as ISO-8601 text in UTC.
 */
public final class Json {

    private Json() {
    }

    public static String string(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    public static Long longValue(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? Long.valueOf(json.optLong(key)) : null;
    }

    public static Integer intValue(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? Integer.valueOf(json.optInt(key)) : null;
    }

    public static Date date(JSONObject json, String key) {
        String text = string(json, key);
        if (text == null) {
            return null;
        }
        try {
            return format().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date '" + text + "'", e);
        }
    }

    public static String format(Date date) {
        return format().format(date);
    }

    /** put() that leaves the key out for a null value. */
    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            if (value != null) {
                json.put(key, value);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
