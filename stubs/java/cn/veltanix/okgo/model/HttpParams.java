/*
 * Stand-in for OkGo, the HTTP wrapper the SDK names (no registry serves it): a small replacement
 * handing on to OkHttp, with only the members the SDK calls.
 */
package cn.veltanix.okgo.model;

import java.util.LinkedHashMap;

import okhttp3.MediaType;

/**
 * Parameters sent in the query string of every request.
 */
public class HttpParams {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
    public final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }
}
