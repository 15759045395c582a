/*
 * One click handler serves two keypad buttons. It closes the popup, then reports the fixed code
 * 160226 with no payload, as the result of whichever operation the client marks as current.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The cancel and "forgot" keys of the company stamp password keyboard: close it and report the
 * cancel under the current operation.
 */
class PasswordButtonListener implements View.OnClickListener {
    final KeySdkClient owner;
    final PopupWindow popupWindow;

    PasswordButtonListener(KeySdkClient client, PopupWindow popup) {
        owner = client;
        popupWindow = popup;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        owner.dispatchResult(owner.currentOp, 160226, null, null, null);
    }
}
