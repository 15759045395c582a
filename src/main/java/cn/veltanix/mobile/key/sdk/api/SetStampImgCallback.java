/*
 * Handles the reply to uploading a stamp image. On success the image bytes are kept Base64-encoded
 * in owner.signHash. For actionType 108 the image is then returned to the listener. For actionType
 * 103 or 112 it continues a pending signature: the QR code's signContent is encrypted with AES
 * keyed by those bytes and passed to keyEngine.sign. Failures go to the same two destinations, and
 * any other actionType produces no report.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;

import cn.veltanix.mobile.key.sdk.utils.AesUtil;
import cn.veltanix.mobile.key.sdk.utils.Base64Util;
import cn.veltanix.mobile.key.sdk.httpEntity.ResNullInfo;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

class SetStampImgCallback extends ResponseDialogCallback {
    final KeySdkClient owner;
    final byte[] stampImage;
    /**
     * This value chooses between reporting the image (108) and continuing a QR signing (103 or
     * 112).
     */
    final int actionType;

    SetStampImgCallback(KeySdkClient client, Activity activity, byte[] bitmapBytes, int type) {
        super(activity);
        owner = client;
        stampImage = bitmapBytes;
        actionType = type;
    }

    public void handleSetStampImgResponse(ResponseInfo<ResNullInfo> info, Call call, Response response) {
        if (info.errorCode == 810000) {
            // signHash is stored before branching because SignResultCallback hashes it for image
            // types. Decoding it below yields exactly the stampImage bytes.
            owner.signHash = Base64Util.encode(stampImage);
            if (actionType == 108) {
                owner.resultListener.onSetStampImgResult(0, stampImage);
            } else if (actionType == 103 || actionType == 112) {
                byte[] deviceToken = owner.qrContent.signContent.getBytes();
                byte[] secret = Base64Util.decode(owner.signHash);
                byte[] encrySignData = AesUtil.encrypt(deviceToken, secret);
                owner.keyEngine.sign(owner.keyName, encrySignData, owner.qrContent.showContent.getBytes());
            }
        } else {
            if (actionType == 108) {
                owner.resultListener.onSetStampImgResult(info.errorCode, null);
            } else if (actionType == 103 || actionType == 112) {
                // For a signing flow, the server's code is dispatched under currentOp rather than
                // actionType.
                owner.dispatchResult(owner.currentOp, info.errorCode, null, null, null);
            }
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // A transport failure reports 160121 through the same route as a server failure.
        if (actionType == 108) {
            owner.resultListener.onSetStampImgResult(160121, null);
        } else if (actionType == 103 || actionType == 112) {
            owner.dispatchResult(owner.currentOp, 160121, null, null, null);
        }
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        handleSetStampImgResponse((ResponseInfo) result, call, response);
    }
}
