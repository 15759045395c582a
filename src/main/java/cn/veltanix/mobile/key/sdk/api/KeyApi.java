/*
 * A single callback through which a collected image reaches its handler, tagged with its operation
 * type.
 */
package cn.veltanix.mobile.key.sdk.api;

/**
 * What CollectionSignActivity hands the collected image to.
 */
public interface KeyApi {
    void handleData(int opType, byte[] image);
}
