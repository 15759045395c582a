/*
 * Holds an event's content as the server sent it. getSignData rebuilds the exact text the server
 * signed, so a signature check depends on the field order and separators there.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

/**
 * An event's content. expDate is the expiry in epoch milliseconds; sign is the server's Base64
 * signature over getSignData().
 */
public class QRCodeContentRes {
    public String eventId;
    public int type;
    public String signContent;
    public String showContent;
    public String expDate;
    public String sign;

    public String getSignData() {
        // The fields are joined with |. For example, id E1, type 2, sign content A, show content B
        // and expiry 99 give E1|2|A|B|99. A null field becomes the text null.
        return eventId + "|" + type + "|" + signContent + "|" + showContent + "|" + expDate;
    }
}
