/*
 * Stand-in for OkGo, the HTTP wrapper the SDK names (no registry serves it): a small replacement
 * handing on to OkHttp, with only the members the SDK calls.
 */
package cn.veltanix.okgo.cache;

public enum CacheMode {
    /**
     * OkGo's CacheMode also has modes that read a cache; only NO_CACHE exists here.
     */
    NO_CACHE
}
