/*
 * Declares the phone-shield operations that a concrete client implements. Each takes a key id, a
 * content string, or both, and answers through a listener type from Interface. Only
 * getErrorMessage returns its result directly, mapping an error code to text. All members are
 * protected, so they are reached from subclasses or this package.
 */
package cn.veltanix.mobile.key.sdk.api;

import cn.veltanix.mobile.key.sdk.api.Interface.*;

/**
 * The phone-shield operations. Each reports through the listener it is given.
 */
public abstract class BaseKeyClient {

    protected abstract String getErrorMessage(int errorCode);
    protected abstract void getDeviceId(OnGetDeviceIDResult listener);
    protected abstract void getKeyState(String keyId, OnGetKeyStateResult listener);
    protected abstract void getStampImage(String keyId, OnGetStampImgResult listener);
    protected abstract void modifyKey(String keyId, OnModifyResult listener);
    /**
     * activateKey and activateByScan both answer through the plain OnResult listener rather than a
     * result type of their own.
     */
    protected abstract void activateKey(String keyId, OnResult listener);
    protected abstract void setStampImage(String keyId, OnSetStampImgResult listener);
    /**
     * changeKey is the only operation that takes content without a key id.
     */
    protected abstract void changeKey(String content, OnUserChangeResult listener);
    protected abstract void companyLogin(String keyId, String content, OnCompanyLoginResult listener);
    protected abstract void companyPdfStamp(String keyId, String content, OnCompanyPDFStampResult listener);
    protected abstract void companySign(String keyId, String content, OnCompanySignResult listener);
    protected abstract void companyStamp(String keyId, String content, OnCompanyStampResult listener);
    protected abstract void genChangeImage(String keyId, String content, OnGenChangeImgResult listener);
    protected abstract void activateByScan(String keyId, String content, OnResult listener);
    protected abstract void userComment(String keyId, String content, OnUserCommentResult listener);
    protected abstract void userFastReset(String keyId, String content, OnUserFastResetResult listener);
    protected abstract void userLogin(String keyId, String content, OnUserLoginResult listener);
    protected abstract void userPdfStamp(String keyId, String content, OnUserPDFStampResult listener);
    protected abstract void userReset(String keyId, String content, OnUserResetResult listener);
    protected abstract void userSign(String keyId, String content, OnUserSignResult listener);
    protected abstract void userStamp(String keyId, String content, OnUserStampResult listener);
    protected abstract void userUpdate(String keyId, String content, OnUserUpdateResult listener);
}
