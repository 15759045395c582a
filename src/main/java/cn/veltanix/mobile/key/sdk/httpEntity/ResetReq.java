/*
 * Fields of a reset request tied to an event id.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class ResetReq {
    public String keyId;
    public String phonePubKey;
    public String deviceInfo;
    public String eventId;
    public int fingerStatus;
    public String kp;
}
