/*
 * Stand-in for OkGo, the HTTP wrapper the SDK names (no registry serves it): a small replacement
 * handing on to OkHttp, with only the members the SDK calls.
 */
package cn.veltanix.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders {
    public final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void put(String key, String value) {
        headers.put(key, value);
    }
}
