/*
 * Fields sent to register a key with this phone's public key.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class RegisterReq {
    public String keyId;
    public String phonePubKey;
    public String deviceInfo;
    public int fingerStatus;
    public String kp;
}
