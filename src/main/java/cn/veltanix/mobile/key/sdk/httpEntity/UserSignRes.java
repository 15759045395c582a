/*
 * The reply to a user sign: an access token and the encoded stamp result.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

/**
 * stampResult is Base64 of a JSON object holding signValue.
 */
public class UserSignRes {
    public String accToken;
    public String stampResult;
}
