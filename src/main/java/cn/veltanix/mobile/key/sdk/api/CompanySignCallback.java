/*
 * Turns the company-sign HTTP reply into one dispatchResult call for the owner's currentOp. Server
 * code 810000 passes retCode 0 along with the reply's accToken and stampResult. Any other server
 * code is passed on as is, and a transport error becomes 160116.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;

import cn.veltanix.mobile.key.sdk.httpEntity.UserSignRes;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

class CompanySignCallback extends ResponseDialogCallback {
    final KeySdkClient owner;

    CompanySignCallback(KeySdkClient client, Activity activity) {
        super(activity);
        owner = client;
    }

    public void handleCompanySignResponse(ResponseInfo<UserSignRes> info, Call call, Response response) {
        if (info.errorCode == 810000) {
            // currentOp is read when the reply arrives, not when the request was sent.
            owner.dispatchResult(owner.currentOp, 0, null, info.getData().accToken, info.getData().stampResult);
        } else {
            owner.dispatchResult(owner.currentOp, info.errorCode, null, null, null);
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        owner.dispatchResult(owner.currentOp, 160116, null, null, null);
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        handleCompanySignResponse((ResponseInfo) result, call, response);
    }
}
