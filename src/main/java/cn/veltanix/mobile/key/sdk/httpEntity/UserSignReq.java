/*
 * Fields of a user sign request, optionally carrying a sign image and its hash.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class UserSignReq {
    public String keyId;
    public String eventId;
    public String signValue;
    public String deviceInfo;
    public String kp;
    public String signImg;
    public String signImgHash;
}
