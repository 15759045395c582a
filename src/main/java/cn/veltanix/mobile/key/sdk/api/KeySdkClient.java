/*
 * Drives a device-held signing key for an Android app. Each entry point stores the key id, an
 * engine key name, its operation code and the caller's listener in fields. It then runs its own
 * ordered checks (network, HTTPS root path, key id, content, local key) and hands the first
 * failing check's code straight to the listener. Calls that pass either decrypt scanned content
 * with the stored scan secret and post it to fetch QR content, start the key engine, post a JSON
 * request, or open a signature capture screen. Replies arrive later through callback objects built
 * with this instance. Because state lives in fields, a new call overwrites the state of one still
 * pending.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.veltanix.mobile.key.api.engine.EngineOptions;
import cn.veltanix.mobile.key.api.engine.EngineState;
import cn.veltanix.mobile.key.api.engine.KeyEngine;
import cn.veltanix.mobile.key.api.view.PasswordView;
import cn.veltanix.mobile.key.config.DeviceConfig;
import cn.veltanix.mobile.key.sdk.R;
import cn.veltanix.mobile.key.sdk.utils.AesUtil;
import cn.veltanix.mobile.key.sdk.utils.Base64Util;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;
import cn.veltanix.mobile.key.sdk.utils.DeviceInfoProvider;
import cn.veltanix.mobile.key.sdk.utils.JsonUtil;
import cn.veltanix.mobile.key.sdk.utils.KeyStorage;
import cn.veltanix.mobile.key.sdk.utils.NetworkUtil;
import cn.veltanix.mobile.key.sdk.utils.StringUtil;
import cn.veltanix.mobile.key.sdk.activity.CollectionSignActivity;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanyLoginResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanyPDFStampResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanySignResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanyStampResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnGenChangeImgResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnGetDeviceIDResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnGetKeyStateResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnGetStampImgResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnModifyResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnSetStampImgResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserChangeResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserCommentResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserFastResetResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserLoginResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserPDFStampResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserResetResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserSignResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserStampResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserUpdateResult;
import cn.veltanix.mobile.key.sdk.entity.Configs;
import cn.veltanix.mobile.key.sdk.httpEntity.ChangeQRCodeContent;
import cn.veltanix.mobile.key.sdk.httpEntity.ChangeReq;
import cn.veltanix.mobile.key.sdk.httpEntity.CompanySignReq;
import cn.veltanix.mobile.key.sdk.httpEntity.LockStateReq;
import cn.veltanix.mobile.key.sdk.httpEntity.QRCodeContentReq;
import cn.veltanix.mobile.key.sdk.httpEntity.QRCodeContentRes;
import cn.veltanix.mobile.key.sdk.httpEntity.RegisterReq;
import cn.veltanix.mobile.key.sdk.httpEntity.ResetReq;
import cn.veltanix.mobile.key.sdk.httpEntity.SaveSignImgReq;
import cn.veltanix.mobile.key.sdk.httpEntity.UpdateReq;
import cn.veltanix.mobile.key.sdk.httpEntity.UserSignReq;
import cn.veltanix.okgo.OkGo;
import cn.veltanix.okgo.cache.CacheMode;
import cn.veltanix.okgo.model.HttpHeaders;
import cn.veltanix.okgo.model.HttpParams;
import okhttp3.RequestBody;

import java.io.InputStream;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseKeyClient and implements KeyApi. The protected overrides below are the operations,
 * and getErrorMessage turns any numeric code they report into text.
 */
public class KeySdkClient extends BaseKeyClient implements KeyApi {

    /**
     * Per-operation scratch values. keyId and keyName are rewritten by almost every entry point.
     * signHash is set only in the comment flow of handleData. signData keeps the raw activation
     * content passed to activateByScan.
     */
    String signHash, keyName, keyId, signData;
    /**
     * Supplies the server root path checked by every network entry point and the optional HTTPS
     * certificate read in initHttpClient.
     */
    Configs sdkConfig;
    /**
     * Many methods cast this to Activity (network checks, callbacks, dialogs, activity launch), so
     * it must be an Activity for those paths to run. clearState sets it to null.
     */
    Context context;
    /**
     * Read by handleData in the comment flow: its signContent and showContent must be set before
     * an image arrives with opType 104.
     */
    QRCodeContentRes qrContent;
    /**
     * sendUpdateRequest fills this object in place rather than creating one, so it must already be
     * set. If it is null, the generic catch in that method reports 160102.
     */
    UpdateReq updateRequest;
    /**
     * Decrypted change QR payload from changeKey; its keyId replaces the field keyId for the
     * change flow, and sendChangeRequest copies its eventId, signValue, generateTime and keyId.
     */
    ChangeQRCodeContent changeContent;
    /**
     * One listener slot shared by all operations. Each specific listener type is assigned here, so
     * each must be assignable to OnResult. dispatchResult and the synchronous error paths call
     * into it.
     */
    OnResult resultListener;
    /**
     * Persistent key/value store: holds the scan secret, the server public key and per-key engine
     * names under "STORE_KEY_KEYNAME" + serial + keyId.
     */
    KeyStorage keyStorage;
    DeviceConfig deviceConfig;
    /**
     * Created once in initComponents with the configured root path. The entry points use it for
     * hasKey checks and the notify paths use it for execute calls.
     */
    KeyEngine keyEngine;

    // operation codes, reported back through dispatchResult
    private final int opActivate = 100;
    /**
     * User operations use codes 100 to 117 and company operations 131 to 134. dispatchResult has
     * no branch for 109, 115, 116 or 117, so a dispatch under those codes reaches no listener
     * method.
     */
    private final int opLogin = 101;
    private final int opSign = 102;
    private final int opStamp = 103;
    private final int opComment = 104;
    private final int opReset = 105;
    private final int opGenChangeImg = 106;
    private final int opChange = 107;
    private final int opSetStampImg = 108;
    private final int opParseInfo = 109;
    private final int opModify = 110;
    private final int opGetStampImg = 111;
    private final int opPdfStamp = 112;
    private final int opUpdate = 113;
    private final int opFastReset = 114;
    private final int opActivateScan = 115;
    private final int opGetKeyState = 116;
    private final int opGetDeviceId = 117;
    private final int opCompanyLogin = 131;
    private final int opCompanySign = 132;
    private final int opCompanyStamp = 133;
    private final int opCompanyPdfStamp = 134;
    /**
     * The two fingerprint states. fingerStatus is sent in every activation, reset, change and
     * update request, and picks which engine event the notify methods raise.
     */
    private final int FINGER_OPEN = 1;
    private final int FINGER_CLOSE = 2;
    /**
     * Starts closed; initComponents may switch it to open. Integer parsing failures there leave it
     * closed.
     */
    int fingerStatus = FINGER_CLOSE;
    /**
     * Each public entry point sets this. handleData and dispatchResult use it to route image
     * errors and engine results back to the right listener method.
     */
    int currentOp = opActivate;
    /**
     * Event ids passed to keyEngine.execute: 2 when fingerprint is open, 3 otherwise, chosen by
     * the three notify methods.
     */
    private final int NOTIFY_EVENT_FINGER = 2;
    private final int NOTIFY_EVENT_PASSWORD = 3;
    private final int NOTIFY_EVENT_4 = 4;
    private final int NOTIFY_EVENT_5 = 5;
    private final int NOTIFY_EVENT_6 = 6;
    private final int NOTIFY_EVENT_7 = 7;
    private final int NOTIFY_EVENT_8 = 8;
    private final int NOTIFY_EVENT_9 = 9;
    private final int NOTIFY_EVENT_10 = 10;
    private final int NOTIFY_EVENT_21 = 21;
    private final int NOTIFY_EVENT_22 = 22;
    private final int NOTIFY_EVENT_23 = 23;
    private final int NOTIFY_EVENT_24 = 24;

    /**
     * Order matters: initComponents creates keyStorage, deviceConfig and keyEngine. initHttpClient
     * needs sdkConfig and the application context. loadServerPublicKey writes into keyStorage, so
     * it would fail if run first.
     */
    public KeySdkClient(Context ctx, Configs config) {
        context = ctx;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // FLAG_SECURE makes Android treat the window as secure, blocking screenshots and
            // display on non-secure screens. It is only applied when the context is an Activity.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        sdkConfig = config;
        initComponents();
        initHttpClient();
        loadServerPublicKey();
    }

    /**
     * Routes a finished operation to the listener method for its code, passing only the payload
     * that method takes. For example, dispatchResult(106, 0, img, null, null) calls
     * onGenChangeImgResult(0, img), and opChange, opReset, opModify, opUpdate and opFastReset
     * forward just the code. Any code without a branch is dropped silently.
     */
    final void dispatchResult(int action, int errorCode, byte[] dataValue, String signValue, String showValue) {
        // resultListener is null before the first entry point runs and after clearState, and
        // results are discarded in both cases.
        if (resultListener == null) {
            return;
        } else {
            if (action == opActivate) {
                resultListener.onActivateResult(errorCode);
            } else if (action == opLogin) {
                resultListener.onUserLoginResult(errorCode, signValue);
            } else if (action == opSign) {
                resultListener.onUserSignResult(errorCode, showValue);
            } else if (action == opStamp) {
                resultListener.onUserStampResult(errorCode, showValue);
            } else if (action == opComment) {
                resultListener.onUserCommentResult(errorCode, showValue);
            } else if (action == opGenChangeImg) {
                resultListener.onGenChangeImgResult(errorCode, dataValue);
            } else if (action == opChange) {
                resultListener.onUserChangeResult(errorCode);
            } else if (action == opReset) {
                resultListener.onUserResetResult(errorCode);
            } else if (action == opSetStampImg) {
                resultListener.onSetStampImgResult(errorCode, dataValue);
            } else if (action == opModify) {
                resultListener.onModifyResult(errorCode);
            } else if (action == opGetStampImg) {
                resultListener.onGetStampImgResult(errorCode, dataValue);
            } else if (action == opPdfStamp) {
                resultListener.onUserPDFStampResult(errorCode, signValue);
            } else if (action == opUpdate) {
                resultListener.onUserUpdateResult(errorCode);
            } else if (action == opFastReset) {
                resultListener.onUserFastResetResult(errorCode);
            } else if (action == opCompanyLogin) {
                resultListener.onCompanyLoginResult(errorCode, signValue);
            } else if (action == opCompanySign) {
                resultListener.onCompanySignResult(errorCode, showValue);
            } else if (action == opCompanyStamp) {
                resultListener.onCompanyStampResult(errorCode, showValue);
            } else if (action == opCompanyPdfStamp) {
                resultListener.onCompanyPDFStampResult(errorCode, signValue);
            }
        }
    }

    // Entry points for the callbacks, which live beside this class and reach its private steps.
    static void invokeNotifyKeyEngine(KeySdkClient client, byte[] password) {
        // Rotates keyName through buildKeyName before the engine runs, so callers get the
        // alternate name on every password submission.
        client.notifyKeyEngine(password);
    }

    static void invokePostCompanySign(KeySdkClient client, CompanySignReq req) {
        // Sends a company signing request assembled by the caller. Failures while serializing are
        // not caught here.
        client.postCompanySign(req);
    }

    static void invokePostUserSign(KeySdkClient client, UserSignReq req) {
        client.postUserSign(req);
    }

    static void invokeSendActivationRequest(KeySdkClient client, String hash, String stamp) {
        // The first argument becomes phonePubKey in the activation request.
        client.sendActivationRequest(hash, stamp);
    }

    static void invokeSendChangeRequest(KeySdkClient client, ChangeQRCodeContent content, String stamp) {
        // Forwards decrypted change content and the public-key stamp to the change request
        // builder.
        client.sendChangeRequest(content, stamp);
    }

    static void invokeSendResetRequest(KeySdkClient client, QRCodeContentRes content, String stamp) {
        client.sendResetRequest(content, stamp);
    }

    static void invokeSendUpdateRequest(KeySdkClient client, QRCodeContentRes content, String hash) {
        // Uses the update request object already held in updateRequest; only its fields are
        // overwritten.
        client.sendUpdateRequest(content, hash);
    }

    static void invokeShowPasswordDialog(KeySdkClient client, CompanySignReq req) {
        // Opens the company password keypad that later carries req into PasswordCompleteListener.
        client.showPasswordDialog(req);
    }

    /**
     * Builds the key-change request from the decrypted change payload plus device info and
     * fingerprint state. It posts the request to /sdk/key/change with ChangeCallback handling the
     * reply. Any exception while building or posting is reported as 160102 through
     * onUserChangeResult.
     */
    private void sendChangeRequest(ChangeQRCodeContent content, String stamp) {
        try {
            ChangeReq req = new ChangeReq();
            req.phonePubKey = stamp;
            req.deviceInfo = deviceConfig.getDeviceInfo();
            req.fingerStatus = fingerStatus;
            req.eventId = content.eventId;
            req.signValueChange = content.signValue;
            req.generateTime = content.generateTime;
            req.keyId = content.keyId;
            // A fresh 24-character secret per request. Only its hash combined with the device key
            // (kp) goes in the body, while the plain secret is passed to the callback instance.
            String secret = CryptoUtil.getInstance().randomString(24);
            req.kp = CryptoUtil.getInstance().hash(secret + deviceConfig.getDeviceKey());

            String head = JsonUtil.toJson(req);
            RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
            OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/key/change")
                    .tag("change").requestBody(rb).execute(new ChangeCallback(
                    KeySdkClient.this, (Activity) context, secret));
        } catch (Exception e) {
            e.printStackTrace();
            resultListener.onUserChangeResult(160102);
        }
    }

    private void postCompanySign(CompanySignReq req) {
        String head = JsonUtil.toJson(req);
        RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
        OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/company/sign")
                .tag("companySign").requestBody(rb).execute(new CompanySignCallback(
                KeySdkClient.this, (Activity) context));
    }

    /**
     * Same shape as the change request, but keyId comes from the field set by userReset rather
     * than from the decrypted content. The eventId comes from the QR content reply passed in.
     */
    private void sendResetRequest(QRCodeContentRes content, String stamp) {
        try {
            ResetReq rsq = new ResetReq();
            rsq.keyId = keyId;
            rsq.phonePubKey = stamp;
            rsq.deviceInfo = deviceConfig.getDeviceInfo();
            rsq.eventId = content.eventId;
            rsq.fingerStatus = fingerStatus;
            String secret = CryptoUtil.getInstance().randomString(24);
            // kp = hash(secret + device key); the secret itself is handed only to ResetCallback.
            rsq.kp = CryptoUtil.getInstance().hash(secret + deviceConfig.getDeviceKey());

            String head = JsonUtil.toJson(rsq);
            RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
            OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/key/reset")
                    .tag("reset").requestBody(rb).execute(new ResetCallback(
                    KeySdkClient.this, (Activity) context, secret));
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from device info, hashing or posting all collapse into 160102.
            resultListener.onUserResetResult(160102);
        }
    }

    /**
     * Posts an already filled user signing request to /sdk/user/sign. As with postCompanySign,
     * nothing here catches a failure.
     */
    private void postUserSign(UserSignReq req) {
        String head = JsonUtil.toJson(req);
        RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
        OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/user/sign")
                .tag("userSign").requestBody(rb).execute(new UserSignCallback(
                KeySdkClient.this, (Activity) context));
    }

    /**
     * 请求二维码内容的实现
     */
    private void requestQrContent(String eventId) {
        // The shared second step of every content-driven entry point: the decrypted plaintext (or
        // the raw short content for userReset) becomes eventId. It reads the keyId field, so
        // callers set this.keyId before calling. QrCodeCallback receives the server reply.
        QRCodeContentReq req = new QRCodeContentReq();
        req.keyId = keyId;
        req.eventId = eventId;
        req.deviceInfo = deviceConfig.getDeviceInfo();

        String head = JsonUtil.toJson(req);
        RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
        OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/user/content")
                .tag("QRContent").requestBody(rb).execute(new QrCodeCallback(
                KeySdkClient.this, (Activity) context));
    }

    /**
     * Posts the activation request; the hash argument is sent as phonePubKey, and RegisterCallback
     * receives the reply along with the plain secret.
     */
    private void sendActivationRequest(String hash, String stamp) {
        try {
            RegisterReq req = new RegisterReq();
            req.keyId = keyId;
            req.deviceInfo = deviceConfig.getDeviceInfo();
            req.fingerStatus = fingerStatus;
            req.phonePubKey = hash;
            String secret = CryptoUtil.getInstance().randomString(24);
            req.kp = CryptoUtil.getInstance().hash(secret + deviceConfig.getDeviceKey());

            String head = JsonUtil.toJson(req);
            RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
            OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/key/activation")
                    .tag("activation").requestBody(rb).execute(new RegisterCallback(
                    KeySdkClient.this, (Activity) context, secret));
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions map to 160102 on onActivateResult, the same code used for the activate
            // and activateByScan flows.
            resultListener.onActivateResult(160102);
        }
    }

    /**
     * Both branches rotate keyName first, then pass the password bytes to the engine, with the
     * event chosen by fingerprint state.
     */
    private void notifyKeyEngine(byte[] password) {
        if (fingerStatus == FINGER_OPEN) {
            keyName = buildKeyName(keyId, keyName);
            keyEngine.execute(keyName, NOTIFY_EVENT_FINGER, password);
        } else {
            keyName = buildKeyName(keyId, keyName);
            keyEngine.execute(keyName, NOTIFY_EVENT_PASSWORD, password);
        }
    }

    // a second key name is derived when the current one is already the default name
    private String buildKeyName(String keyId, String keyName) {
        // Alternates between two names per key. With serial "S" and keyId "k1", keyName "Sk1"
        // becomes "Sk12", and "Sk12" (or any other value) becomes "Sk1". keyName must be non-null
        // here.
        if (keyName.equals(android.os.Build.SERIAL + keyId)) {
            return keyName + "2";
        } else {
            return android.os.Build.SERIAL + keyId;
        }
    }

    /**
     * Configures the shared HTTP client once per client construction: 15 s connect timeout, 10 s
     * read and write timeouts, a JSON content-type header, a version=2.0 common parameter, no
     * caching and no retries.
     */
    private void initHttpClient() {
        // The context's application context is cast to Application, which holds for contexts of a
        // running app.
        OkGo.init((Application) context.getApplicationContext());
        try {
            HttpParams params = new HttpParams();
            params.put("version", "2.0");
            HttpHeaders headers = new HttpHeaders();
            headers.put("content-type", "application/json");
            OkGo.getInstance().setConnectTimeout(15000)
                    .setReadTimeOut(10000)
                    .setWriteTimeOut(10000)
                    .addCommonHeaders(headers)
                    .setCacheMode(CacheMode.NO_CACHE)
                    .setRetryCount(0)
                    .addCommonParams(params);

            // With a configured certificate, it is opened through AesUtil and installed only if
            // checkCertificate accepts the stream. Without one, CertTrustManager built around this
            // client supplies trust decisions.
            if (!StringUtil.isEmpty(sdkConfig.getHttpsCert())) {
                InputStream is = AesUtil.openStream(sdkConfig.getHttpsCert());
                if (CryptoUtil.getInstance().checkCertificate(is)) {
                    OkGo.getInstance().setCertificates(is);
                }
            } else {
                CertTrustManager tManager = new CertTrustManager(this);
                OkGo.getInstance().setCertificates(tManager);
            }
        } catch (Exception e) {
            // Any failure is only printed, so construction continues with whatever settings were
            // applied before it.
            e.printStackTrace();
        }
    }

    /**
     * Uploads a captured stamp image as Base64 along with its hash. SetStampImgCallback gets the
     * raw bytes and opType so the reply can be routed to the operation that captured it.
     */
    private void saveSignImage(int opType, byte[] image) {
        SaveSignImgReq req = new SaveSignImgReq();
        req.signImg = Base64Util.encode(image);
        req.keyId = keyId;
        // The hash is taken over the bytes decoded as a String with the platform default charset,
        // not over the Base64 text.
        req.signImgHash = CryptoUtil.getInstance().hash(new String(image));
        String head = JsonUtil.toJson(req);
        RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
        OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/user/image")
                .tag("saveSignImg").requestBody(rb).execute(new SetStampImgCallback(
                KeySdkClient.this, (Activity) context, image, opType));
    }

    /**
     * Shows the company password keypad as a focusable popup anchored to the bottom of the
     * activity window. It does nothing when context is null, as after clearState.
     */
    private void showPasswordDialog(CompanySignReq req) {
        if (context != null) {
            PasswordView view = new PasswordView(context);
            // Full-width, content-height popup; the trailing true makes it focusable so the keypad
            // receives input.
            int flag = WindowManager.LayoutParams.MATCH_PARENT;
            final PopupWindow popupWindow = new PopupWindow(view, flag, WindowManager.LayoutParams.WRAP_CONTENT, true);
            //设置动画
            popupWindow.setAnimationStyle(R.style.trust_keyboard_anim);
            //控件初始化
            final Button button = view.findViewById(R.id.key_enter_btn_num11);
            final TextView forget = view.findViewById(R.id.key_enter_btn_forget);
            final TextView tipMsg = view.findViewById(R.id.key_enter_textView_tipMsg);
            // Tells the user their own verification succeeded and asks for the company signature
            // password; the extra info line is hidden for this prompt.
            tipMsg.setText("用户验证成功，请输入企业签章口令");
            final TextView showInfo = view.findViewById(R.id.key_enter_textView_showInfo);
            showInfo.setVisibility(View.GONE);

            //键盘事件处理
            PasswordButtonListener buttonListener = new PasswordButtonListener(
                    KeySdkClient.this, popupWindow);
            button.setOnClickListener(buttonListener);
            forget.setOnClickListener(buttonListener);
            view.setOnCompleteResultListener(new PasswordCompleteListener(
                    KeySdkClient.this, view, req, popupWindow));
            // Outside touches do not dismiss the popup, so it stays until a listener closes it.
            popupWindow.setOutsideTouchable(false);
            popupWindow.showAtLocation(((Activity) context).getWindow()
                    .getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Fills the shared updateRequest with the key id, public-key hash, device info, event id and
     * fingerprint state, then posts it to /sdk/key/update with UpdateKeyCallback.
     */
    private void sendUpdateRequest(QRCodeContentRes content, String hash) {
        try {
            updateRequest.keyId = keyId;
            updateRequest.phonePubKey = hash;
            updateRequest.deviceInfo = this.deviceConfig.getDeviceInfo();
            updateRequest.eventId = content.eventId;
            updateRequest.fingerStatus = this.fingerStatus;
            String secret = CryptoUtil.getInstance().randomString(24);
            updateRequest.kp = CryptoUtil.getInstance().hash(secret + deviceConfig.getDeviceKey());

            String head = JsonUtil.toJson(this.updateRequest);
            RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
            OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/key/update")
                    .tag("update").requestBody(rb).execute(new UpdateKeyCallback(
                    KeySdkClient.this, (Activity) context, secret));
        } catch (Exception e) {
            e.printStackTrace();
            // A null updateRequest, content or device config ends here as 160102 on
            // onUserUpdateResult.
            resultListener.onUserUpdateResult(160102);
        }
    }

    /**
     * Posts a lock request with type 1 for the given key to /sdk/key/lock. Exceptions are only
     * printed, so the modify listener gets no call in that case.
     */
    private void lockKey(String keyId) {
        try {
            LockStateReq req = new LockStateReq();
            req.keyId = keyId;
            req.type = 1;
            String head = JsonUtil.toJson(req);
            RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
            OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/key/lock")
                    .tag("tag_lockKey").requestBody(rb).execute(new LockKeyCallback(
                    this, (Activity) context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First writes the scan secret that every decrypting entry point reads back as its password.
     * Then it decodes the server public key text provided by DeviceInfoProvider, parses it into a
     * PublicKey and stores the key's encoded form as Base64.
     */
    private void loadServerPublicKey() {
        try {
            // Written before anything that can throw, so the scan secret is stored even if the
            // public key fails to parse.
            keyStorage.put("STORE_KEY_SCAN_SECRET", "<SCAN_SECRET>");
            String content = DeviceInfoProvider.getInstance().getServerPublicKey(context);
            PublicKey pubKey = CryptoUtil.getInstance().toPublicKey(Base64Util.decode(content));
            keyStorage.put("STORE_KEY_SERVER_PUBKEY", Base64Util.encode(pubKey.getEncoded()));
        } catch (Exception e) {
            // A parse failure only prints, leaving any earlier STORE_KEY_SERVER_PUBKEY value in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Same request as sendResetRequest but posted to /sdk/key/fast/reset with FastResetCallback.
     * It is package-visible, so callers reach it directly instead of through a static invoke
     * helper.
     */
    final void sendFastResetRequest(QRCodeContentRes content, String stamp) {
        try {
            ResetReq rsq = new ResetReq();
            rsq.keyId = keyId;
            rsq.phonePubKey = stamp;
            rsq.deviceInfo = deviceConfig.getDeviceInfo();
            rsq.eventId = content.eventId;
            rsq.fingerStatus = fingerStatus;
            String secret = CryptoUtil.getInstance().randomString(24);
            rsq.kp = CryptoUtil.getInstance().hash(secret + deviceConfig.getDeviceKey());

            String head = JsonUtil.toJson(rsq);
            RequestBody rb = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, head);
            OkGo.<String>post(sdkConfig.getRootPath() + "/sdk/key/fast/reset")
                    .tag("fastReset").requestBody(rb).execute(new FastResetCallback(
                    KeySdkClient.this, (Activity) context, secret));
        } catch (Exception e) {
            e.printStackTrace();
            // Errors report 160102 to onUserFastResetResult.
            resultListener.onUserFastResetResult(160102);
        }
    }

    /**
     * Gets the storage and device config singletons, works out fingerprint state, and creates the
     * key engine bound to SignResultCallback.
     */
    private void initComponents() {
        keyStorage = KeyStorage.getInstance(context);
        deviceConfig = DeviceConfig.getInstance(context);
        int osType = deviceConfig.getOsType();
        try {
            // Integer.valueOf throws on non-numeric text; the exception is printed and
            // fingerStatus stays at its closed default.
            fingerStatus = Integer.valueOf(DeviceInfoProvider.getInstance().getFingerStatus(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fingerprint is open only when all three hold: osType is 0, the stored status parses to
        // 1, and EngineState reports 0. For example, osType 0 with stored "1" and engine state 0
        // gives open, while stored "2" or any non-zero engine state gives closed.
        if (osType != 0 || fingerStatus != FINGER_OPEN) {
            fingerStatus = FINGER_CLOSE;
        } else if (new EngineState(context).getState() != 0) {
            fingerStatus = FINGER_CLOSE;
        } else {
            fingerStatus = FINGER_OPEN;
        }

        EngineOptions options = new EngineOptions();
        options.setRootPath(sdkConfig.getRootPath());
        keyEngine = new KeyEngine(context, options);
        // Engine results come back through SignResultCallback built around this client.
        keyEngine.setCallback(new SignResultCallback(this));
    }

    /**
     * Starts the engine with the current keyName and no data; unlike notifyKeyEngine it does not
     * rotate the name. Used by activateKey and activateByScan.
     */
    private void notifyEngineWithoutData() {
        if (fingerStatus == FINGER_OPEN) {
            keyEngine.execute(keyName, NOTIFY_EVENT_FINGER, null);
        } else {
            keyEngine.execute(keyName, NOTIFY_EVENT_PASSWORD, null);
        }
    }

    /**
     * Fetches the stamp image with a GET to /sdk/user/image/ followed by the keyId field as is;
     * SignImgCallback handles the reply.
     */
    final void requestSignImage() {
        OkGo.<String>get(sdkConfig.getRootPath() + "/sdk/user/image/" + keyId)
                .tag("getSignImg").execute(new SignImgCallback(
                KeySdkClient.this, (Activity) context));
    }

    /**
     * Same engine call as notifyEngineWithoutData; changeKey uses this one.
     */
    private void notifyEngineWithoutDataAsync() {
        if (fingerStatus == FINGER_OPEN) {
            keyEngine.execute(keyName, NOTIFY_EVENT_FINGER, null);
        } else {
            keyEngine.execute(keyName, NOTIFY_EVENT_PASSWORD, null);
        }
    }

    /**
     * Maps each code to a Chinese message. 0 means success, codes starting 1601 and 1602 cover
     * local checks such as 160101 for no network, 160105 for a missing local key and 160225 for a
     * missing or non-HTTPS root path. Codes starting 8110 cover the account, certificate and
     * signing failures listed. Anything else gets the generic unknown-error text.
     */
    @Override
    protected String getErrorMessage(int errorCode) {
        String msg;
        if (errorCode == 0) {
            msg = "手机盾调用成功";
        } else if (errorCode == 160101) {
            msg = "手机盾网络连接不可用";
        } else if (errorCode == 160102) {
            msg = "手机盾内部安全存储错误";
        } else if (errorCode == 160103) {
            msg = "手机盾接口传入的keyId参数为空";
        } else if (errorCode == 160104) {
            msg = "手机盾挑战数据不存在";
        } else if (errorCode == 160105) {
            msg = "手机盾客户端本地密钥丢失或未激活";
        } else if (errorCode == 160106) {
            msg = "手机盾密钥已经存在，请勿重复激活";
        } else if (errorCode == 160108) {
            msg = "手机盾操作类型与调用的接口不匹配";
        } else if (errorCode == 160109) {
            msg = "手机盾口令不正确";
        } else if (errorCode == 160110) {
            msg = "手机盾激活请求失败";
        } else if (errorCode == 160111) {
            msg = "手机盾解密挑战数据失败";
        } else if (errorCode == 160112) {
            msg = "手机盾挑战数据超过有效期";
        } else if (errorCode == 160113) {
            msg = "手机盾挑战数据获取为空";
        } else if (errorCode == 160114) {
            msg = "手机盾获取签名原文时，验证服务端签名失败";
        } else if (errorCode == 160115) {
            msg = "手机盾内部错误，获取原文信息请求失败";
        } else if (errorCode == 160116) {
            msg = "手机盾内部错误，个人签名请求失败";
        } else if (errorCode == 160117) {
            msg = "手机盾重置密钥请求失败";
        } else if (errorCode == 160118) {
            msg = "手机盾切换密钥请求失败";
        } else if (errorCode == 160119) {
            msg = "手机盾采集签章图片失败";
        } else if (errorCode == 160120) {
            msg = "手机盾获取签章图片请求失败";
        } else if (errorCode == 160121) {
            msg = "手机盾保存签章图片请求失败";
        } else if (errorCode == 160222) {
            msg = "手机盾未设置签章图片";
        } else if (errorCode == 160223) {
            msg = "手机盾用户个人密钥丢失";
        } else if (errorCode == 160225) {
            msg = "手机盾未配置网络地址或者不是HTTPS地址";
        } else if (errorCode == 160224) {
            msg = "手机盾激活码为空";
        } else if (errorCode == 160226) {
            msg = "用户取消了操作";
        } else if (errorCode == 811011) {
            msg = "手机盾系统异常";
        } else if (errorCode == 811014) {
            msg = "手机盾请求参数为空";
        } else if (errorCode == 811015) {
            msg = "手机盾业务账号account不存在";
        } else if (errorCode == 811016) {
            msg = "手机盾业务账号已激活";
        } else if (errorCode == 811017) {
            msg = "手机盾业务账号未激活";
        } else if (errorCode == 811018) {
            msg = "手机盾事件不存在或已失效";
        } else if (errorCode == 811019) {
            msg = "手机盾签名图片不存在";
        } else if (errorCode == 811020) {
            msg = "手机盾初始化PDF配置失败";
        } else if (errorCode == 811021) {
            msg = "手机盾签章口令错误";
        } else if (errorCode == 811022) {
            msg = "手机盾待签名PDF文件不存在";
        } else if (errorCode == 811023) {
            msg = "手机盾请求电子签章服务异常";
        } else if (errorCode == 811024) {
            msg = "手机盾密钥协同生成失败";
        } else if (errorCode == 811025) {
            msg = "手机盾密钥协同计算失败";
        } else if (errorCode == 811026) {
            msg = "手机盾用户生成证书失败";
        } else if (errorCode == 811027) {
            msg = "手机盾验证客户端签名失败";
        } else if (errorCode == 811028) {
            msg = "手机盾验证用户签名值失败";
        } else if (errorCode == 811029) {
            msg = "手机盾验证客户端设备信息失败";
        } else if (errorCode == 811030) {
            msg = "手机盾口令密码已锁定";
        } else if (errorCode == 811031) {
            msg = "手机盾业务账号已停用";
        } else if (errorCode == 811032) {
            msg = "手机盾用户未使用证书";
        } else if (errorCode == 811033) {
            msg = "手机盾业务事件非法操作";
        } else if (errorCode == 811034) {
            msg = "手机盾用户证书已吊销";
        } else if (errorCode == 811035) {
            msg = "手机盾用户证书已过期";
        } else if (errorCode == 811036) {
            msg = "手机盾与客户端身份校验失败";
        } else {
            msg = "手机盾未知错误";
        }
        return msg;
    }

    /**
     * Decodes Base64 signData into JSON. TYPE_ORIGINAL reads the top-level originalData field. The
     * other types take the first entry of the signValues array, which holds JSON as a string,
     * parse it again and return its cert, signImage or signValue. Empty input, JSON errors and an
     * unmatched type return null.
     */
    protected String parseSignInfo(InfoType type, String signData) {
        // Set even when the method returns early for empty input.
        currentOp = opParseInfo;
        if (StringUtil.isEmpty(signData)) {
            return null;
        }

        try {
            byte[] signJsonByte = Base64Util.decode(signData);
            String signJson = new String(signJsonByte);
            JSONObject jsonObject = new JSONObject(signJson);
            if (type == InfoType.TYPE_ORIGINAL) {
                return jsonObject.getString("originalData");
            } else if (type == InfoType.TYPE_CERT) {
                // Only element 0 is read; an empty array throws JSONException and yields null.
                String signValues = jsonObject.getJSONArray("signValues").getString(0);
                jsonObject = new JSONObject(signValues);
                return jsonObject.getString("cert");
            } else if (type == InfoType.TYPE_IMAGE) {
                String signValues = jsonObject.getJSONArray("signValues").getString(0);
                jsonObject = new JSONObject(signValues);
                return jsonObject.getString("signImage");
            } else if (type == InfoType.TYPE_SIGNVALUE) {
                String signValues = jsonObject.getJSONArray("signValues").getString(0);
                jsonObject = new JSONObject(signValues);
                return jsonObject.getString("signValue");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops every reference the client holds. Afterwards dispatchResult and showPasswordDialog do
     * nothing, and the entry points read these fields without null checks, so the instance is
     * finished.
     */
    protected void clearState() {
        keyStorage = null;
        keyEngine = null;
        deviceConfig = null;
        qrContent = null;
        changeContent = null;
        updateRequest = null;
        signHash = null;
        keyName = null;
        keyId = null;
        context = null;
        resultListener = null;
        sdkConfig = null;
    }

    /**
     * Receives a captured image. A null image reports 160119 under currentOp. For opType 108 or
     * 103, or when currentOp is the PDF stamp, the image is uploaded. For opType 104 it is signed
     * directly together with the QR content. Other cases do nothing.
     */
    @Override
    public void handleData(int opType, byte[] image) {
        if (image == null) {
            dispatchResult(currentOp, 160119, null, null, null);
            return;
        } else {
            // The PDF-stamp case is keyed on currentOp rather than opType, so any opType reaches
            // saveSignImage while a PDF stamp is pending.
            if (opType == opSetStampImg || opType == opStamp || currentOp == opPdfStamp) {
                saveSignImage(opType, image);
            } else if (opType == opComment) {
                // 签章图片回传
                signHash = Base64Util.encode(image);
                // Encoding then decoding signHash gives back the image bytes, so contentData is
                // the signContent bytes followed by the image bytes. qrContent must already hold
                // the comment's QR reply.
                byte[] contentData = AesUtil.combine(qrContent.signContent.getBytes(), Base64Util.decode(signHash));
                // showContent is passed alongside as the text the engine shows for this signature.
                keyEngine.sign(keyName, contentData, qrContent.showContent.getBytes());
                return;
            }
        }
    }

    /**
     * Synchronous: with network and an HTTPS root path, the device serial is turned into an id by
     * CryptoUtil.toDeviceId and reported with code 0. No keyId is needed.
     */
    @Override
    protected void getDeviceId(OnGetDeviceIDResult listener) {
        currentOp = opGetDeviceId;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onGetDeviceIDResult(160101, null);
        } else {
            if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                resultListener.onGetDeviceIDResult(160225, null);
            } else {
                String result = deviceConfig.getDeviceSerial();
                result = CryptoUtil.toDeviceId(result);
                resultListener.onGetDeviceIDResult(0, result);
            }
        }
    }

    /**
     * Synchronous and local: after the key-name lookup, checks run in order network (160101),
     * keyId (160103), root path (160225), engine key present (160105), else 0. No request is sent.
     */
    @Override
    protected void getKeyState(String keyId, OnGetKeyStateResult listener) {
        try {
            // Engine key names are stored per key under "STORE_KEY_KEYNAME" + device serial +
            // keyId. Java string concatenation turns a null keyId into "null", so the lookup runs
            // before the keyId check without throwing.
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            // Falls back to the default name serial + keyId, the same value buildKeyName treats as
            // the first of its two names.
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opGetKeyState;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onGetKeyStateResult(160101);
        } else {
            if (StringUtil.isEmpty(keyId)) {
                resultListener.onGetKeyStateResult(160103);
            } else if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                resultListener.onGetKeyStateResult(160225);
            } else if (!keyEngine.hasKey(keyName)) {
                resultListener.onGetKeyStateResult(160105);
            } else {
                resultListener.onGetKeyStateResult(0);
            }
        }
    }

    /**
     * Checks network, then root path, then keyId, and then fetches the image from the server. It
     * does not check that a local key exists.
     */
    @Override
    protected void getStampImage(String keyId, OnGetStampImgResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opGetStampImg;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onGetStampImgResult(160101, null);
        } else {
            if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                resultListener.onGetStampImgResult(160225, null);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onGetStampImgResult(160103, null);
                } else {
                    // Relies on this.keyId set above, since requestSignImage builds its URL from
                    // the field.
                    requestSignImage();
                }
            }
        }
    }

    /**
     * Unlike most entry points it checks the local key first (160105) and has no network check;
     * then root path (160225) and keyId (160103) before locking the key on the server.
     */
    @Override
    protected void modifyKey(String keyId, OnModifyResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opModify;
        resultListener = listener;
        if (!keyEngine.hasKey(keyName)) {
            resultListener.onModifyResult(160105);
        } else {
            if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                resultListener.onModifyResult(160225);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onModifyResult(160103);
                } else {
                    // Only failures before the request reach the listener here; a lock reply is
                    // handled by LockKeyCallback.
                    lockKey(keyId);
                }
            }
        }
    }

    /**
     * Refuses activation when the engine already holds a key under this name (160106). It then
     * checks network, root path and keyId before starting the engine, whose result returns through
     * dispatchResult under opActivate.
     */
    @Override
    protected void activateKey(String keyId, OnResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opActivate;
        resultListener = listener;
        // Checked before the network, so an already-activated key reports 160106 even offline.
        if (keyEngine.hasKey(keyName)) {
            resultListener.onActivateResult(160106);
        } else {
            if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
                resultListener.onActivateResult(160101);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onActivateResult(160225);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onActivateResult(160103);
                    } else {
                        notifyEngineWithoutData();
                    }
                }
            }
        }
    }

    /**
     * Checks network, keyId and root path, then launches CollectionSignActivity for result with
     * request code 1010 and "type" set to currentOp (108). handleData saves images that arrive
     * with opType 108.
     */
    @Override
    protected void setStampImage(String keyId, OnSetStampImgResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opSetStampImg;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onSetStampImgResult(160101, null);
        } else {
            if (StringUtil.isEmpty(keyId)) {
                resultListener.onSetStampImgResult(160103, null);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onSetStampImgResult(160225, null);
                } else {
                    // The helper singleton gets this client before the activity starts.
                    CollectionSignHelper.getInstance().setClient(KeySdkClient.this);
                    Intent intent = new Intent(context, CollectionSignActivity.class);
                    intent.putExtra("type", currentOp);
                    ((Activity) context).startActivityForResult(intent, 1010);
                }
            }
        }
    }

    /**
     * Decrypts the change content before any check, taking keyId and keyName from the decrypted
     * payload. A null decryption result reports 160111 at once. It then checks network, empty
     * content (160104) and root path before starting the engine. The keyId argument of other entry
     * points has no counterpart here.
     */
    @Override
    protected void changeKey(String content, OnUserChangeResult listener) {
        currentOp = opChange;
        resultListener = listener;
        try {
            // The stored scan secret's bytes in the platform default charset act as the decryption
            // password, as in every decrypting entry point.
            byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
            byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
            if (result != null) {
                changeContent = JsonUtil.fromJson(new String(result),
                        ChangeQRCodeContent.class);
                keyId = changeContent.keyId;
                keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                        android.os.Build.SERIAL + keyId);
            } else {
                resultListener.onUserChangeResult(160111);
                return;
            }

        } catch (Exception e) {
            // Exceptions from decoding, decrypting or parsing are only printed, and the method
            // goes on to the checks below with whatever keyId and keyName were set.
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserChangeResult(160101);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserChangeResult(160104);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onUserChangeResult(160225);
                } else {
                    notifyEngineWithoutDataAsync();
                }
            }
        }
    }

    /**
     * Checks network, root path, content (160104), keyId (160103), then looks up keyName and
     * requires an engine key (160105). Content is then decrypted and its plaintext becomes the
     * event id for requestQrContent. A null or empty plaintext gives 160111 and an exception gives
     * 160102.
     */
    @Override
    protected void companyLogin(String keyId, String content, OnCompanyLoginResult listener) {
        this.keyId = keyId;
        currentOp = opCompanyLogin;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onCompanyLoginResult(160101, null);
        } else {
            if (StringUtil.isEmpty(sdkConfig.getRootPath())
                    || !sdkConfig.getRootPath().contains("https")) {
                resultListener.onCompanyLoginResult(160225, null);
            } else {
                if (StringUtil.isEmpty(content)) {
                    resultListener.onCompanyLoginResult(160104, null);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onCompanyLoginResult(160103, null);
                    } else {
                        try {
                            // The key-name lookup runs only after keyId is known to be non-empty,
                            // unlike the user entry points, which look it up first.
                            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                                    android.os.Build.SERIAL + keyId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (keyName == null) {
                            keyName = android.os.Build.SERIAL + keyId;
                        }
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onCompanyLoginResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result == null || result.length == 0) {
                                    // The local reference to the decrypted bytes is dropped before
                                    // returning.
                                    result = null;
                                    resultListener.onCompanyLoginResult(160111, null);
                                    return;
                                }
                                content = new String(result);
                                result = null;

                                requestQrContent(content);
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onCompanyLoginResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same steps as companyLogin, but the check order is network, content, root path, then keyId;
     * codes are the same (160101, 160104, 160225, 160103, 160105, 160111, 160102).
     */
    @Override
    protected void companyPdfStamp(String keyId, String content, OnCompanyPDFStampResult listener) {
        this.keyId = keyId;
        currentOp = opCompanyPdfStamp;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onCompanyPDFStampResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onCompanyPDFStampResult(160104, null);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath())
                        || !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onCompanyPDFStampResult(160225, null);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onCompanyPDFStampResult(160103, null);
                    } else {
                        try {
                            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                                    android.os.Build.SERIAL + keyId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (keyName == null) {
                            keyName = android.os.Build.SERIAL + keyId;
                        }

                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onCompanyPDFStampResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                // A zero-length plaintext counts as a decryption failure and
                                // reports 160111.
                                if (result != null && result.length != 0) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onCompanyPDFStampResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onCompanyPDFStampResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, root path, content, keyId, engine key, then decrypt; the plaintext becomes
     * the event id, and a null or empty result reports 160111.
     */
    @Override
    protected void companySign(String keyId, String content, OnCompanySignResult listener) {
        this.keyId = keyId;
        currentOp = opCompanySign;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onCompanySignResult(160101, null);
        } else {
            if (StringUtil.isEmpty(sdkConfig.getRootPath())
                    || !sdkConfig.getRootPath().contains("https")) {
                resultListener.onCompanySignResult(160225, null);
            } else {
                if (StringUtil.isEmpty(content)) {
                    resultListener.onCompanySignResult(160104, null);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onCompanySignResult(160103, null);
                    } else {
                        try {
                            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                                    android.os.Build.SERIAL + keyId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (keyName == null) {
                            keyName = android.os.Build.SERIAL + keyId;
                        }

                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onCompanySignResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null && result.length != 0) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onCompanySignResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onCompanySignResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path, engine key, then decrypt. A non-empty plaintext
     * goes to requestQrContent; null or empty gives 160111, and exceptions give 160102.
     */
    @Override
    protected void companyStamp(String keyId, String content, OnCompanyStampResult listener) {
        this.keyId = keyId;
        currentOp = opCompanyStamp;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onCompanyStampResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onCompanyStampResult(160104, null);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onCompanyStampResult(160103, null);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onCompanyStampResult(160225, null);
                    } else {
                        try {
                            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                                    android.os.Build.SERIAL + keyId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (keyName == null) {
                            keyName = android.os.Build.SERIAL + keyId;
                        }

                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onCompanyStampResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null && result.length != 0) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onCompanyStampResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onCompanyStampResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, keyId, content, root path, engine key. The image itself comes back later
     * through dispatchResult under opGenChangeImg as dataValue.
     */
    @Override
    protected void genChangeImage(String keyId, String content, OnGenChangeImgResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }
        this.keyId = keyId;
        currentOp = opGenChangeImg;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onGenChangeImgResult(160101, null);
        } else {
            if (StringUtil.isEmpty(keyId)) {
                resultListener.onGenChangeImgResult(160103, null);
            } else if (StringUtil.isEmpty(content)) {
                resultListener.onGenChangeImgResult(160104, null);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onGenChangeImgResult(160225, null);
                } else {
                    if (!keyEngine.hasKey(keyName)) {
                        resultListener.onGenChangeImgResult(160105, null);
                    } else {
                        try {
                            byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                            byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                            // Only null is rejected here, so an empty plaintext is sent as an
                            // empty event id.
                            if (result != null) {
                                requestQrContent(new String(result));
                            } else {
                                resultListener.onGenChangeImgResult(160111, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultListener.onGenChangeImgResult(160102, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the raw activation content in signData without decrypting it. It rejects an existing
     * key (160106), then checks network, root path, keyId and empty content (160224) before
     * starting the engine under opActivateScan.
     */
    @Override
    protected void activateByScan(String keyId, String content, OnResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        this.signData = content;
        currentOp = opActivateScan;
        resultListener = listener;
        // Checked first, so a key already present reports 160106 before any network or content
        // check.
        if (keyEngine.hasKey(keyName)) {
            resultListener.onActivateResult(160106);
        } else {
            if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
                resultListener.onActivateResult(160101);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) || !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onActivateResult(160225);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onActivateResult(160103);
                    } else {
                        if (StringUtil.isEmpty(content)) {
                            resultListener.onActivateResult(160224);
                        } else {
                            notifyEngineWithoutData();
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path, engine key, then decrypt. The comment image later
     * goes through handleData with opType 104 and is signed there.
     */
    @Override
    protected void userComment(String keyId, String content, OnUserCommentResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opComment;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserCommentResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserCommentResult(160104, null);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onUserCommentResult(160103, null);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onUserCommentResult(160225, null);
                    } else {
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onUserCommentResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                // A null result gives 160111; an empty plaintext still reaches
                                // requestQrContent.
                                if (result != null) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onUserCommentResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onUserCommentResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path. No engine key is required, since a fast reset
     * replaces the key. A plaintext longer than zero becomes the event id, otherwise 160111.
     */
    @Override
    protected void userFastReset(String keyId, String content, OnUserFastResetResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opFastReset;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserFastResetResult(160101);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserFastResetResult(160104);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onUserFastResetResult(160103);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onUserFastResetResult(160225);
                    } else {
                        try {
                            byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                            byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                            if (result != null && result.length > 0) {
                                requestQrContent(new String(result));
                            } else {
                                resultListener.onUserFastResetResult(160111);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultListener.onUserFastResetResult(160102);
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, root path, keyId, engine key, then decrypt. Only a null result is
     * rejected, and the login value later comes back as signValue through dispatchResult.
     */
    @Override
    protected void userLogin(String keyId, String content, OnUserLoginResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opLogin;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserLoginResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserLoginResult(160104, null);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                        !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onUserLoginResult(160225, null);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onUserLoginResult(160103, null);
                    } else {
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onUserLoginResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onUserLoginResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onUserLoginResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path, engine key; both null and empty plaintext report
     * 160111.
     */
    @Override
    protected void userPdfStamp(String keyId, String content, OnUserPDFStampResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opPdfStamp;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserPDFStampResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserPDFStampResult(160104, null);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onUserPDFStampResult(160103, null);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onUserPDFStampResult(160225, null);
                    } else {
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onUserPDFStampResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null && result.length != 0) {
                                    // While currentOp is the PDF stamp, any captured image
                                    // reaching handleData is uploaded through saveSignImage.
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onUserPDFStampResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onUserPDFStampResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path. There is no engine key check, because the local
     * key may be gone. The event id is either the content itself or its decrypted form, as decided
     * below.
     */
    @Override
    protected void userReset(String keyId, String content, OnUserResetResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opReset;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserResetResult(160101);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserResetResult(160104);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onUserResetResult(160103);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onUserResetResult(160225);
                    } else {
                        try {
                            // short content is used as the event id directly, longer content is encrypted
                            if (content.length() >= 10) {
                                // Boundary example: a 9-character content goes straight to
                                // requestQrContent as the event id, while a 10-character one is
                                // Base64-decoded and decrypted, and a null or empty result stops
                                // with 160111.
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null && result.length > 0) {
                                    content = new String(result);
                                } else {
                                    resultListener.onUserResetResult(160111);
                                    return;
                                }
                            }

                            // Reached with either the short raw content or the decrypted
                            // plaintext; both use the same event-id request.
                            requestQrContent(content);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultListener.onUserResetResult(160102);
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path, engine key, then decrypt. Only a null result
     * gives 160111, and the signature later returns as showValue through dispatchResult under
     * opSign.
     */
    @Override
    protected void userSign(String keyId, String content, OnUserSignResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opSign;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserSignResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserSignResult(160104, null);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onUserSignResult(160103, null);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onUserSignResult(160225, null);
                    } else {
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onUserSignResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onUserSignResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onUserSignResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, keyId, root path, engine key; null or empty plaintext gives 160111.
     * Stamp images captured under opType 103 are uploaded by handleData.
     */
    @Override
    protected void userStamp(String keyId, String content, OnUserStampResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opStamp;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserStampResult(160101, null);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserStampResult(160104, null);
            } else {
                if (StringUtil.isEmpty(keyId)) {
                    resultListener.onUserStampResult(160103, null);
                } else {
                    if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                            !sdkConfig.getRootPath().contains("https")) {
                        resultListener.onUserStampResult(160225, null);
                    } else {
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onUserStampResult(160105, null);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null && result.length != 0) {
                                    requestQrContent(new String(result));
                                } else {
                                    resultListener.onUserStampResult(160111, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onUserStampResult(160102, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: network, content, root path, keyId, engine key, then decrypt. The plaintext is the
     * event id of the QR request that precedes sendUpdateRequest, and a null result gives 160111.
     */
    @Override
    protected void userUpdate(String keyId, String content, OnUserUpdateResult listener) {
        try {
            keyName = keyStorage.get("STORE_KEY_KEYNAME" +
                    android.os.Build.SERIAL + keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyName == null) {
            keyName = android.os.Build.SERIAL + keyId;
        }

        this.keyId = keyId;
        currentOp = opUpdate;
        resultListener = listener;
        if (!NetworkUtil.isNetworkAvailable((Activity) context)) {
            resultListener.onUserUpdateResult(160101);
        } else {
            if (StringUtil.isEmpty(content)) {
                resultListener.onUserUpdateResult(160104);
            } else {
                if (StringUtil.isEmpty(sdkConfig.getRootPath()) ||
                        !sdkConfig.getRootPath().contains("https")) {
                    resultListener.onUserUpdateResult(160225);
                } else {
                    if (StringUtil.isEmpty(keyId)) {
                        resultListener.onUserUpdateResult(160103);
                    } else {
                        if (!keyEngine.hasKey(keyName)) {
                            resultListener.onUserUpdateResult(160105);
                        } else {
                            try {
                                byte[] password = keyStorage.get("STORE_KEY_SCAN_SECRET").getBytes();
                                byte[] result = CryptoUtil.getInstance().decrypt(Base64Util.decode(content), password);
                                if (result != null) {
                                    requestQrContent(new String(result));
                                } else {
                                    // Unlike userStamp, an empty plaintext is not rejected and
                                    // goes on as an empty event id.
                                    resultListener.onUserUpdateResult(160111);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultListener.onUserUpdateResult(160102);
                            }
                        }
                    }
                }
            }
        }
    }
}
