/*
 * Receives KeyEngine's answers. execute reports through onSignCode, sign through onSignData and
 * modifyPin through onModifyCode, with retCode 0 on success.
 */
package cn.veltanix.mobile.key.api.callback;

/**
 * How the key engine answers. retCode 0 is success; otherwise one of KeyEngine's codes.
 */
public interface KeyOperationCallback {

    /** The end of execute: a key made under the PIN. */
    void onSignCode(int retCode);

    /** The end of sign, with the signature. */
    void onSignData(int retCode, byte[] signData);

    /** The end of modifyPin. */
    void onModifyCode(int retCode);

    void onModifyData(int retCode, byte[] signData);

    void onSignAbort(int retCode);
}
