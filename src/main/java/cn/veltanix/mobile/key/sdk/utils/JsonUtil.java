/*
 * Shares one Gson instance, which is thread-safe, for converting objects to JSON and back; the
 * byte overload decodes UTF-8 first.
 */
package cn.veltanix.mobile.key.sdk.utils;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Malformed JSON throws JsonSyntaxException instead of returning null.
        return GSON.fromJson(json, type);
    }

    /**
     * Null bytes give null.
     */
    public static <T> T fromJson(byte[] json, Class<T> type) {
        return json == null ? null : fromJson(new String(json, StandardCharsets.UTF_8), type);
    }
}
