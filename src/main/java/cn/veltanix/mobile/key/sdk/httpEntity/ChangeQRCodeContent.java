/*
 * Plain carrier of the event, key, creation time and signature values; it has no logic.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

/**
 * The content of a change QR code, encrypted with the scan secret.
 */
public class ChangeQRCodeContent {
    public String eventId;
    public String keyId;
    public long generateTime;
    public String signValue;
}
