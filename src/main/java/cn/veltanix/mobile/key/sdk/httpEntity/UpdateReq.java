/*
 * Fields of an update request, including its signValueUpdate signature.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class UpdateReq {
    public String keyId;
    public String phonePubKey;
    public String deviceInfo;
    public String eventId;
    public int fingerStatus;
    public String kp;
    public String signValueUpdate;
}
