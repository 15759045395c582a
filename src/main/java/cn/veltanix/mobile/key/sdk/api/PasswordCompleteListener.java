/*
 * Finishes a company sign request once the password keypad reports a complete entry. The typed
 * password is hashed into the request that was prepared before the keypad opened, the popup is
 * closed, and the request is posted through the client. The request object is changed in place, so
 * the posted request is the same instance the constructor received.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.widget.PopupWindow;

import cn.veltanix.mobile.key.api.view.PasswordView;
import cn.veltanix.mobile.key.sdk.httpEntity.CompanySignReq;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;

/**
 * The company stamp password, once typed: its hash goes into the company sign request, which is
 * then posted.
 */
class PasswordCompleteListener implements PasswordView.OnCompleteResultListener {
    final KeySdkClient owner;
    final PasswordView passwordView;
    final CompanySignReq request;
    final PopupWindow popupWindow;

    PasswordCompleteListener(KeySdkClient client, PasswordView view, CompanySignReq req, PopupWindow popup) {
        owner = client;
        passwordView = view;
        request = req;
        popupWindow = popup;
    }

    @Override
    public void onComplete(String password) {
        // Only the SHA-256 hex hash of the password is placed in the request; the typed text is
        // not kept.
        request.stampPwd = CryptoUtil.getInstance().hash(password);
        popupWindow.dismiss();
        // The post happens after the popup is dismissed, so the keypad is already closed when the
        // request starts.
        KeySdkClient.invokePostCompanySign(owner, request);
    }
}
