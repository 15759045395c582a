/*
 * The reply to a registration, holding only the key id.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

/**
 * The key the server made an account for.
 */
public class RegisterRes {
    public String keyId;
}
