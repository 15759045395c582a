/*
 * The server's reply to a change, naming the changed key.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class ChangeRes {
    public String keyId;
}
