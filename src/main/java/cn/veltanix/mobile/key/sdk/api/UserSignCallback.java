/*
 * Handles the server reply to a user signature and finishes the operation chosen by currentOp.
 * Operation 106 turns the returned stamp result into an encrypted change code, given back as a
 * bitmap or as Base64 text. Operation 113 keeps the new signValue in owner.updateRequest and sends
 * the update request with a new access token. Every other operation receives the access token and
 * stamp result through dispatchResult.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;
import android.graphics.Bitmap;

import cn.veltanix.mobile.key.sdk.utils.Base64Util;
import cn.veltanix.mobile.key.sdk.utils.BitmapBytesUtil;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;
import cn.veltanix.mobile.key.sdk.utils.JsonUtil;
import cn.veltanix.mobile.key.sdk.image.ImageUtil;
import cn.veltanix.mobile.key.sdk.httpEntity.ChangeQRCodeContent;
import cn.veltanix.mobile.key.sdk.httpEntity.UpdateReq;
import cn.veltanix.mobile.key.sdk.httpEntity.UserSignRes;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class UserSignCallback extends ResponseDialogCallback {
    final KeySdkClient owner;

    UserSignCallback(KeySdkClient client, Activity activity) {
        super(activity);
        owner = client;
    }

    public void handleUserSignResponse(ResponseInfo<UserSignRes> info, Call call, Response response) {
        if (info.errorCode == 810000) {
            if (owner.currentOp == 106) {
                try {
                    // stampResult is Base64 of a JSON object. Its signValue field is copied into
                    // the change content together with eventId, keyId and the generation time in
                    // milliseconds.
                    ChangeQRCodeContent changeQRCodeContent = new ChangeQRCodeContent();
                    changeQRCodeContent.eventId = owner.qrContent.eventId;
                    changeQRCodeContent.keyId = owner.keyId;
                    changeQRCodeContent.generateTime = System.currentTimeMillis();

                    byte[] stampResult = Base64Util.decode(info.getData().stampResult);
                    String stampResultJson = new String(stampResult);
                    JSONObject jsonObject = new JSONObject(stampResultJson);
                    String signValueNew = jsonObject.getString("signValue");
                    changeQRCodeContent.signValue = signValueNew;

                    String jsonContent = JsonUtil.toJson(changeQRCodeContent);
                    // The content JSON is encrypted with the bytes of the STORE_KEY_SCAN_SECRET
                    // entry.
                    byte[] secret = owner.keyStorage.getString("STORE_KEY_SCAN_SECRET").getBytes();
                    byte[] chageContentBytes = CryptoUtil.getInstance().encrypt(jsonContent.getBytes(), secret);

                    byte[] retChangeContent;
                    // A null sdkConfig behaves as if isReturnChangeImg() were true. In that case
                    // the Base64 ciphertext is rendered by ImageUtil.encodeAsBitmap into a 500 by
                    // 500 bitmap and its bytes are returned. Otherwise the bytes of the Base64
                    // text are returned.
                    if (owner.sdkConfig == null) {
                        Bitmap bitmap = ImageUtil.encodeAsBitmap(Base64Util.encode(chageContentBytes), 500, 500);
                        retChangeContent = BitmapBytesUtil.toBytes(bitmap);
                    } else if (owner.sdkConfig.isReturnChangeImg()) {
                        Bitmap bitmap = ImageUtil.encodeAsBitmap(Base64Util.encode(chageContentBytes), 500, 500);
                        retChangeContent = BitmapBytesUtil.toBytes(bitmap);
                    } else {
                        retChangeContent = Base64Util.encode(chageContentBytes).getBytes();
                    }

                    owner.resultListener.onGenChangeImgResult(0, retChangeContent);
                    // This return skips the failure report below. Any exception in the block,
                    // whether JSON or otherwise, falls through to a 160102 report.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                owner.resultListener.onGenChangeImgResult(160102, null);
            } else if (owner.currentOp == 113) {
                try {
                    byte[] stampResult = Base64Util.decode(info.getData().stampResult);
                    String stampResultStr = new String(stampResult);
                    JSONObject jsonObject = new JSONObject(stampResultStr);
                    // The new signValue is held on owner.updateRequest before
                    // invokeSendUpdateRequest runs.
                    owner.updateRequest = new UpdateReq();
                    owner.updateRequest.signValueUpdate = jsonObject.getString("signValue");

                    byte[] accToken = owner.keyEngine.getAccToken(owner.keyName);
                    String accTokenEncode = Base64Util.encode(accToken);
                    KeySdkClient.invokeSendUpdateRequest(owner, owner.qrContent, accTokenEncode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    owner.resultListener.onUserUpdateResult(160102);
                }
            } else {
                // Other operations get result 0, with the reply's accToken and stampResult as the
                // last two arguments.
                owner.dispatchResult(owner.currentOp, 0, null, info.getData().accToken, info.getData().stampResult);
            }
        } else {
            owner.dispatchResult(owner.currentOp, info.errorCode, null, null, null);
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // A transport failure dispatches 160116 for every operation, including 106 and 113.
        owner.dispatchResult(owner.currentOp, 160116, null, null, null);
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        handleUserSignResponse((ResponseInfo) result, call, response);
    }
}
