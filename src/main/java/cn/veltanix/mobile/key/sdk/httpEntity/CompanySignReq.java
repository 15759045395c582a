/*
 * Fields of a company sign request; stampPwd is filled in last, once the password is typed.
 */
package cn.veltanix.mobile.key.sdk.httpEntity;

/**
 * stampPwd is the hash (CryptoUtil.hash) of the company stamp password.
 */
public class CompanySignReq {
    public String keyId;
    public String eventId;
    public String signValue;
    public String deviceInfo;
    public String stampPwd;
}
