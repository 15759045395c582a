/*
 * Exposes a subset of the key client's operations. Each method passes its arguments straight to
 * the matching KeySdkClient call, together with the single-method listener for that operation's
 * result. The client is built once per engine from the Activity and Configs and keeps all state
 * between calls. Apart from getErrMsg nothing is returned directly; every outcome arrives later
 * through the listener.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;

import cn.veltanix.mobile.key.sdk.api.Interface.OnActivateResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanyPDFStampResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanySignResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnModifyResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserLoginResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserResetResult;
import cn.veltanix.mobile.key.sdk.entity.Configs;

/**
 * The phone shield as the Flutter plug-in sees it: a KeySdkClient on the Activity, each call
 * handed on to its operation.
 */
public class MoKeyEngine {
    /**
     * Every call goes through this one client, which holds the listener of the operation in
     * progress.
     */
    private final KeySdkClient client;

    public MoKeyEngine(Activity activity, Configs configs) {
        client = new KeySdkClient(activity, configs);
    }

    public void activateMoKey(String keyId, OnActivateResult listener) {
        client.activateKey(keyId, listener);
    }

    public void doUserLogin(String keyId, String eventData, OnUserLoginResult listener) {
        client.userLogin(keyId, eventData, listener);
    }

    public void doUserReset(String keyId, String eventData, OnUserResetResult listener) {
        client.userReset(keyId, eventData, listener);
    }

    public void modifyPin(String keyId, OnModifyResult listener) {
        client.modifyKey(keyId, listener);
    }

    public void doCompanySign(String keyId, String eventData, OnCompanySignResult listener) {
        client.companySign(keyId, eventData, listener);
    }

    public void doCompanyPDFStamp(String keyId, String eventData, OnCompanyPDFStampResult listener) {
        client.companyPdfStamp(keyId, eventData, listener);
    }

    /**
     * Maps any code delivered to a listener to its message; the client performs the lookup.
     */
    public String getErrMsg(int errorCode) {
        return client.getErrorMessage(errorCode);
    }
}
