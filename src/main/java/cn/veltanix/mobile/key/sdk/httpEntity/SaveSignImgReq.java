/*
 * A sign image sent with its hash for storage.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class SaveSignImgReq {
    public String keyId;
    public String signImg;
    public String signImgHash;
}
