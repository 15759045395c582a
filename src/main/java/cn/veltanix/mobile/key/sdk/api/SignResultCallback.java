/*
 * Receives key engine results and turns them into the next server request or a final report.
 * onSignCode follows a successful engine check by fetching the access token and sending the
 * activation, reset, change or fast-reset request chosen by currentOp. onSignData builds a signing
 * request from the stored key info plus the new signature and sends it according to the QR code
 * type. Failing engine codes are translated to SDK codes before dispatch, and onModifyCode reports
 * through onModifyResult after the same translation.
 */
package cn.veltanix.mobile.key.sdk.api;

import cn.veltanix.mobile.key.api.callback.KeyOperationCallback;
import cn.veltanix.mobile.key.sdk.utils.Base64Util;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;
import cn.veltanix.mobile.key.sdk.utils.JsonUtil;
import cn.veltanix.mobile.key.sdk.utils.StringUtil;
import cn.veltanix.mobile.key.sdk.httpEntity.CompanySignReq;
import cn.veltanix.mobile.key.sdk.httpEntity.UserSignReq;

class SignResultCallback implements KeyOperationCallback {
    final KeySdkClient owner;

    SignResultCallback(KeySdkClient client) {
        owner = client;
    }

    @Override
    public void onSignCode(int retCode) {
        if (retCode == 0) {
            // The access token is Base64-encoded once and used by every request below.
            byte[] bs = owner.keyEngine.getAccToken(owner.keyName);
            String signEncode = Base64Util.encode(bs);

            // Operations 100 and 115 both activate. Only 115 forwards owner.signData, while 100
            // sends an empty string.
            if (owner.currentOp == 100) {
                KeySdkClient.invokeSendActivationRequest(owner, signEncode, "");
            } else if (owner.currentOp == 115) {
                KeySdkClient.invokeSendActivationRequest(owner, signEncode, owner.signData);
            } else {
                // Reset, change and fast reset each also need their content object. If it is null,
                // or currentOp is none of these, nothing is sent or reported.
                if (owner.qrContent != null && owner.currentOp == 105) {
                    KeySdkClient.invokeSendResetRequest(owner, owner.qrContent, signEncode);
                } else if (owner.changeContent != null && owner.currentOp == 107) {
                    KeySdkClient.invokeSendChangeRequest(owner, owner.changeContent, signEncode);
                } else if (owner.qrContent != null && owner.currentOp == 114) {
                    owner.sendFastResetRequest(owner.qrContent, signEncode);
                }
            }
        } else {
            // Map key engine error codes to SDK result codes
            if (retCode == 135004) {
                retCode = 160109;
            }

            if (retCode == 135006) {
                retCode = 811030;
            }

            if (retCode == 135007) {
                retCode = 160101;
            }

            if (retCode == 135701) {
                retCode = 160226;
            }

            // The checks run one after another, but no target equals a source, so at most one
            // rewrite applies. For example, 135006 becomes 811030, while an unlisted code such as
            // 135005 passes through unchanged.
            owner.dispatchResult(owner.currentOp, retCode, null, null, null);
        }
    }

    @Override
    public void onSignData(int retCode, byte[] signData) {
        if (retCode == 0) {
            // The new signature is sent Base64-encoded in signValue.
            String signValueEncode = Base64Util.encode(signData);

            // The key info is the JSON saved by the register, reset or change callbacks, parsed
            // directly into UserSignReq. A null result dispatches 160223.
            byte[] keyInfo = owner.keyEngine.getKeyInfo(owner.keyName);
            UserSignReq userSignReq = JsonUtil.fromJson(keyInfo, UserSignReq.class);
            if (userSignReq == null) {
                owner.dispatchResult(owner.currentOp, 160223, null, null, null);
                return;
            }

            try {
                // kp is the hash of the stored password followed by the salt from
                // deviceConfig.getHashSalt(). If no password is stored, or if this block throws,
                // kp keeps whatever the key info held and signing continues.
                String pwdEncode = owner.keyStorage.getString("STORE_KEY_PWD1" + owner.keyName);
                if (!StringUtil.isEmpty(pwdEncode)) {
                    String pwd = owner.deviceConfig.getHashSalt();
                    pwd = CryptoUtil.getInstance().hash(pwdEncode + pwd);
                    userSignReq.kp = pwd;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            userSignReq.keyId = owner.keyId;
            // qrContent must already be set. QrCodeCallback stores it only after the server
            // signature verifies.
            userSignReq.eventId = owner.qrContent.eventId;
            userSignReq.signValue = signValueEncode;
            userSignReq.deviceInfo = owner.deviceConfig.getDeviceInfo();

            // Types 2, 3, 4, 7, 9 and 10 send the request as built. Types 5 and 8 add the hash of
            // the decoded image in signHash, and type 6 also sends the image itself. Any type not
            // listed sends nothing and reports nothing.
            if (owner.qrContent.type == 2 || owner.qrContent.type == 3 || owner.qrContent.type == 4 || owner.qrContent.type == 7 || owner.qrContent.type == 9
                    || owner.qrContent.type == 10) {
                KeySdkClient.invokePostUserSign(owner, userSignReq);
            } else if (owner.qrContent.type == 5) {
                byte[] bitmapByteValue = Base64Util.decode(owner.signHash);
                userSignReq.signImgHash = CryptoUtil.getInstance().hash(new String(bitmapByteValue));
                KeySdkClient.invokePostUserSign(owner, userSignReq);
            } else if (owner.qrContent.type == 8) {
                byte[] bitmapByteValue = Base64Util.decode(owner.signHash);
                userSignReq.signImgHash = CryptoUtil.getInstance().hash(new String(bitmapByteValue));
                KeySdkClient.invokePostUserSign(owner, userSignReq);
            } else if (owner.qrContent.type == 6) {
                byte[] bitmapByteValue = Base64Util.decode(owner.signHash);
                userSignReq.signImgHash = CryptoUtil.getInstance().hash(new String(bitmapByteValue));
                userSignReq.signImg = owner.signHash;

                KeySdkClient.invokePostUserSign(owner, userSignReq);
            } else if (owner.qrContent.type == 21) {
                // Company types copy keyId and eventId from the user request into a CompanySignReq
                // together with the new signature. Type 21 posts immediately, while 22 to 24 first
                // go through the password dialog.
                CompanySignReq companySignReq = new CompanySignReq();
                companySignReq.keyId = userSignReq.keyId;
                companySignReq.eventId = userSignReq.eventId;
                companySignReq.signValue = signValueEncode;
                companySignReq.deviceInfo = owner.deviceConfig.getDeviceInfo();

                KeySdkClient.invokePostCompanySign(owner, companySignReq);
            } else if (owner.qrContent.type == 22 || owner.qrContent.type == 23 || owner.qrContent.type == 24) {
                CompanySignReq companySignReq = new CompanySignReq();
                companySignReq.keyId = userSignReq.keyId;
                companySignReq.eventId = userSignReq.eventId;
                companySignReq.signValue = signValueEncode;
                companySignReq.deviceInfo = owner.deviceConfig.getDeviceInfo();

                KeySdkClient.invokeShowPasswordDialog(owner, companySignReq);
            }
        } else {
            // Map key engine error codes to SDK result codes
            if (retCode == 135004) {
                retCode = 160109;
            }

            if (retCode == 135006) {
                retCode = 811030;
            }

            if (retCode == 135007) {
                retCode = 160101;
            }

            if (retCode == 135701) {
                retCode = 160226;
            }

            // The code is translated the same way as in onSignCode before being dispatched.
            owner.dispatchResult(owner.currentOp, retCode, null, null, null);
        }
    }

    @Override
    public void onModifyCode(int retCode) {
        // Map key engine error codes to SDK result codes
        if (retCode == 135004) {
            retCode = 160109;
        }

        if (retCode == 135006) {
            retCode = 811030;
        }

        if (retCode == 135007) {
            retCode = 160101;
        }

        if (retCode == 135701) {
            retCode = 160226;
        }

        // Unlike the sign paths, both success (0) and translated errors go to onModifyResult.
        owner.resultListener.onModifyResult(retCode);
    }

    @Override
    public void onModifyData(int retCode, byte[] signData) {
    }

    @Override
    public void onSignAbort(int retCode) {
    }
}
