/*
 * A stored sign image together with its hash, as returned.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

public class GetSignImgRes {
    public String signImg;
    public String signImgHash;
}
