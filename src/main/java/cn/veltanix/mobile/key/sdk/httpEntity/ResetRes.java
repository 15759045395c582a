/*
 * The reply to a reset, naming the key; UpdateKeyCallback also parses update replies into it.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class ResetRes {
    public String keyId;
}
