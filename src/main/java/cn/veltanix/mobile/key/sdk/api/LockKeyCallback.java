/*
 * Handles the server's reply to a key-lock request. On the success code 810000 it moves on to the
 * key engine's PIN change for the client's current key name. Otherwise it reports a modify result
 * through the client's single result listener. It reads keyEngine, keyName and resultListener from
 * the owning client at reply time, so these must already be set when the request is sent.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;

import cn.veltanix.mobile.key.sdk.httpEntity.ResNullInfo;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

/**
 * Once the server has locked the key, the key engine asks for the old and the new PIN; its result
 * reaches SignResultCallback.onModifyCode.
 */
class LockKeyCallback extends ResponseDialogCallback {
    final KeySdkClient owner;

    LockKeyCallback(KeySdkClient client, Activity activity) {
        super(activity);
        owner = client;
    }

    public void handleLockKeyResponse(ResponseInfo<ResNullInfo> info, Call call, Response response) {
        // No result is reported on this branch; the modify outcome comes later from the PIN change
        // flow.
        if (info.errorCode == 810000) {
            owner.keyEngine.modifyPin(owner.keyName);
        } else {
            owner.resultListener.onModifyResult(info.errorCode);
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // A failed request is reported as the fixed code 160101 rather than a server code.
        owner.resultListener.onModifyResult(160101);
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        // This raw cast assumes the superclass has already parsed the body into a ResponseInfo.
        handleLockKeyResponse((ResponseInfo) result, call, response);
    }
}
