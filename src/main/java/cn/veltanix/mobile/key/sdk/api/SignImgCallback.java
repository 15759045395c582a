/*
 * Handles the reply that fetches the user's stored signature image. The image is accepted only
 * when hashing its decoded bytes, read as a String, reproduces signImgHash. It is then kept in
 * owner.signHash and either finishes a pending QR signing (operations 103 and 112) or is returned
 * to the listener (operation 111). When the reply is not a success, a signing operation sends the
 * user to CollectionSignActivity to draw an image instead.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;
import android.content.Intent;

import cn.veltanix.mobile.key.sdk.utils.AesUtil;
import cn.veltanix.mobile.key.sdk.utils.Base64Util;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;
import cn.veltanix.mobile.key.sdk.activity.CollectionSignActivity;
import cn.veltanix.mobile.key.sdk.httpEntity.GetSignImgRes;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

class SignImgCallback extends ResponseDialogCallback {
    final KeySdkClient owner;

    SignImgCallback(KeySdkClient client, Activity activity) {
        super(activity);
        owner = client;
    }

    public void handleSignImgResponse(ResponseInfo<GetSignImgRes> info, Call call, Response response) {
        if (info.errorCode == 810000) {
            GetSignImgRes getSignImgRes = info.getData();
            // A success reply without data or without an image dispatches -1.
            if (getSignImgRes != null && getSignImgRes.signImg != null) {
                String signImg = getSignImgRes.signImg;
                byte[] bitmapByteValue = Base64Util.decode(signImg);
                String computHash = CryptoUtil.getInstance().hash(new String(bitmapByteValue));
                // A hash mismatch dispatches 160120, the same code that a transport failure
                // produces.
                if (computHash.equals(getSignImgRes.signImgHash)) {
                    owner.signHash = signImg;
                    if (owner.currentOp == 103 || owner.currentOp == 112) {
                        // The AES key is the decoded image, as in SetStampImgCallback, so
                        // signContent is encrypted the same way whichever path supplied the image.
                        byte[] deviceToken = owner.qrContent.signContent.getBytes();
                        byte[] secret = Base64Util.decode(owner.signHash);
                        byte[] encrySignData = AesUtil.encrypt(deviceToken, secret);
                        owner.keyEngine.sign(owner.keyName, encrySignData, owner.qrContent.showContent.getBytes());
                    } else if (owner.currentOp == 111) {
                        // The image returned here is the decoded bytes of the server's Base64
                        // text.
                        owner.resultListener.onGetStampImgResult(0, Base64Util.decode(owner.signHash));
                    }

                } else {
                    owner.dispatchResult(owner.currentOp, 160120, null, null, null);
                }
            } else {
                owner.dispatchResult(owner.currentOp, -1, null, null, null);
            }
        } else {
            // Any code other than 810000, not only a missing image, sends operations 103 and 112
            // to the drawing screen. Operation 111 gets the code itself, and other operations
            // receive no report.
            if (owner.currentOp == 103 || owner.currentOp == 112) {
                // No stored signature image: let the user draw one
                CollectionSignHelper.getInstance().setClient(owner);
                Intent intent = new Intent(owner.context, CollectionSignActivity.class);
                intent.putExtra("type", owner.currentOp);
                ((Activity) owner.context).startActivityForResult(intent, 1010);
            } else if (owner.currentOp == 111) {
                owner.resultListener.onGetStampImgResult(info.errorCode, null);
            }

        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // A transport failure dispatches 160120 for every operation, including 111.
        owner.dispatchResult(owner.currentOp, 160120, null, null, null);
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        handleSignImgResponse((ResponseInfo) result, call, response);
    }
}
