/*
 * Key id plus a type code for a lock-state request.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class LockStateReq {
    public String keyId;
    public int type;
}
