/*
 * Completes key activation from the server's registration reply. When the reply code is 810000,
 * the returned RegisterRes is stored as JSON in the key engine under owner.keyName. The
 * fingerprint flag, the key name and the password then go to keyStorage, after which
 * onActivateResult(0) fires. Other codes go to the listener unchanged, and a failed request
 * reports 160110.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;
import android.os.Build;

import cn.veltanix.mobile.key.sdk.utils.JsonUtil;
import cn.veltanix.mobile.key.sdk.httpEntity.RegisterRes;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

class RegisterCallback extends ResponseDialogCallback {
    final KeySdkClient owner;
    final String password;

    RegisterCallback(KeySdkClient client, Activity activity, String password) {
        super(activity);
        owner = client;
        this.password = password;
    }

    public void handleRegisterResponse(ResponseInfo<RegisterRes> info, Call call, Response response) {
        if (info.errorCode == 810000) {
            try {
                // SignResultCallback.onSignData reads this JSON back through getKeyInfo and parses
                // it into a UserSignReq, so the stored fields become the base of every later user
                // signing request.
                owner.keyEngine.saveKeyInfo(owner.keyName, JsonUtil.toJson(info.getData()));
                owner.keyStorage.putString("STORE_KEY_USEFINGER" + owner.keyName, String.valueOf(owner.fingerStatus));
                // The key name is filed under the device serial followed by keyId, while the
                // fingerprint and password entries are keyed by keyName alone.
                String key = "STORE_KEY_KEYNAME" + Build.SERIAL + owner.keyId;
                owner.keyStorage.putString(key, owner.keyName);
                key = "STORE_KEY_PWD1" + owner.keyName;
                owner.keyStorage.putString(key, password);

                // This is reached only after every write succeeds. An exception in any of them
                // reports 160102 instead, and entries already written stay in place.
                owner.resultListener.onActivateResult(0);
            } catch (Exception e) {
                e.printStackTrace();
                owner.resultListener.onActivateResult(160102);
            }
        } else {
            owner.resultListener.onActivateResult(info.errorCode);
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        owner.resultListener.onActivateResult(160110);
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        handleRegisterResponse((ResponseInfo) result, call, response);
    }
}
