/*
 * Asks for an event's content for one key and device.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class QRCodeContentReq {
    public String keyId;
    public String eventId;
    public String deviceInfo;
}
