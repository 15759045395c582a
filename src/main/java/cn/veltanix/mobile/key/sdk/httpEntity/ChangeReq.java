/*
 * Fields of a key change request, including the phone's public key and the change signature.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class ChangeReq {
    public String keyId;
    public String phonePubKey;
    public String deviceInfo;
    public int fingerStatus;
    public String eventId;
    public String signValueChange;
    public long generateTime;
    public String kp;
}
