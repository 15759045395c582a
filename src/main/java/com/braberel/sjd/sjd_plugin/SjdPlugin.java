/*
 * Bridges a Flutter method channel named "sjd_plugin" to a MoKeyEngine. onMethodCall records the
 * caller's Result and dispatches by method name, and init builds the engine from a root path and
 * an HTTPS certificate. The key operations (activation, login confirmation, reset, PIN change,
 * company signing and stamping) hand the engine a callback that answers with its integer error
 * code. getPlatformVersion, init and getErrMsg answer synchronously, and unknown names get
 * notImplemented. The engine field is shared by all calls, so init must succeed first; until then
 * every key operation answers -100.
 */
package com.braberel.sjd.sjd_plugin;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import cn.veltanix.mobile.key.sdk.api.Interface.OnActivateResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanyPDFStampResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnCompanySignResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnModifyResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserLoginResult;
import cn.veltanix.mobile.key.sdk.api.Interface.OnUserResetResult;
import cn.veltanix.mobile.key.sdk.api.MoKeyEngine;
import cn.veltanix.mobile.key.sdk.entity.Configs;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/** SjdPlugin */
public class SjdPlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = SjdPlugin.class.getSimpleName();

    //定义 一个activity实例
    private Activity mActivity;
    //声明MoKeyEngine对象
    private MoKeyEngine mMoKeyEngine;

    /**
     * Holds the Result of the most recent call. Each engine call keeps its own as reply, so its
     * callback answers that call even when later calls arrive before it.
     */
    MethodChannel.Result mResult;
  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
      // The channel name must match the one the Dart side opens; the registrar's activity is kept
      // for init to pass to the engine.
      final MethodChannel channel = new MethodChannel(registrar.messenger(), "sjd_plugin");
    channel.setMethodCallHandler(new SjdPlugin(registrar.activity()));
  }

    public SjdPlugin(Activity activity) {
        this.mActivity = activity;
    }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      // Stored before dispatch; each engine call takes it as the reply its callback answers.
      this.mResult = result;
      if (call.method.equals("getPlatformVersion")) {
          result.success("Android " + android.os.Build.VERSION.RELEASE);
      } else if (call.method.equals("init")) {
          // The Dart side receives a boolean: false when engine construction threw, true
          // otherwise.
          result.success(init(call.<String>argument("url"), call.<String>argument("cert")));
      } else if (call.method.equals("activateMoKey")) {
          // Unlike the other key operations, activation reads the whole argument as the key id
          // string rather than a map entry.
          this.activeSdk((String) call.arguments);
      } else if (call.method.equals("doUserLogin")) {
          this.confirmOtherDeviceLogin(call.<String>argument("keyId"), call.<String>argument("eventData"));
      } else if (call.method.equals("doUserReset")) {
          this.reset(call.<String>argument("keyId"), call.<String>argument("eventData"));
      } else if (call.method.equals("modifyPin")) {
          this.modifyPin(call.<String>argument("keyId"));
      }else if (call.method.equals("doCompanySign")) {
          this.companySignPdf(call.<String>argument("keyId"),call.<String>argument("eventData"));
      }else if (call.method.equals("doCompanyPDFStamp")) {
          this.companyStampPdf(call.<String>argument("keyId"),call.<String>argument("eventData"));
      }else if (call.method.equals("getErrMsg")) {
          // Without an engine, the integer code is echoed back in place of a message.
          if (this.mMoKeyEngine != null) {
              result.success(mMoKeyEngine.getErrMsg((Integer) call.arguments));
          }else{
              result.success(call.arguments);
          }
      } else {
          result.notImplemented();
      }
  }

    /**
     * url becomes the root path and cert the HTTPS certificate; a later successful call replaces
     * the engine.
     */
    boolean init(String url,String cert) {
        Configs configs = new Configs();
        configs.setRootPath(url);
        configs.setHttpsCert(cert);
        try {
            // When the constructor throws, the assignment is skipped, so any engine from an
            // earlier successful init stays in place.
            this.mMoKeyEngine = new MoKeyEngine(mActivity, configs);
        } catch (Exception e) {
            Log.e(TAG, "SDK初始化失败：" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 激活数字
     */
    private void activeSdk(String keyId) {
        final MethodChannel.Result reply = mResult;
        Log.e(TAG, "激活：" + keyId);
        // A null engine means init was never called or never succeeded.
        if (mMoKeyEngine != null) {
            mMoKeyEngine.activateMoKey(keyId, new OnActivateResult() {
                @Override
                public void onActivateResult(int errorCode) {
                    Log.e(TAG, "激活" + "\terrorCode：" + errorCode);
                    if (reply != null) {
                        reply.success(errorCode);
                    }
                }
            });
        } else {
            // -100 is the code for a missing engine; it is answered at once, with no callback
            // involved.
            if (mResult != null) {
                mResult.success(-100);
            }
        }
    }

    /**
     * 短码重置
     */
    private void reset(String keyId, String eventData) {
        final MethodChannel.Result reply = mResult;
        if (mMoKeyEngine != null) {
            // keyId and eventData are passed through unchanged; the callback answers with the
            // error code alone.
            mMoKeyEngine.doUserReset(keyId, eventData, new OnUserResetResult() {
                @Override
                public void onUserResetResult(int errorCode) {
                    Log.e(TAG, "短码重置" + "\terrorCode：" + errorCode);
                    if (reply != null) {
                        reply.success(errorCode);
                    }
                }
            });
        } else {
            if (mResult != null) {
                mResult.success(-100);
            }
        }
    }

    /**
     * 修改Pin码
     */
    private void modifyPin(String keyId) {
        final MethodChannel.Result reply = mResult;
        if (mMoKeyEngine != null) {
            // PIN change needs only the key id; the engine's callback supplies the result code.
            mMoKeyEngine.modifyPin(keyId, new OnModifyResult() {
                @Override
                public void onModifyResult(int errorCode) {
                    Log.e(TAG, "修改密钥" + "\terrorCode：" + errorCode);
                    if (reply != null) {
                        reply.success(errorCode);
                    }
                }
            });
        } else {
            if (mResult != null) {
                mResult.success(-100);
            }
        }
    }

    /**
     * 扫码登录确认
     */
    private void confirmOtherDeviceLogin(String keyId, String eventData) {
        final MethodChannel.Result reply = mResult;
        if (mMoKeyEngine != null) {
            mMoKeyEngine.doUserLogin(keyId, eventData, new OnUserLoginResult() {
                @Override
                public void onUserLoginResult(int errorCode, String msg) {
                    Log.e(TAG, "扫码登录" + "\terrorCode：" + errorCode + " msg：" + msg);
                    if (reply != null) {
                        // The msg text is only logged; Dart receives just the error code.
                        reply.success(errorCode);
                    }
                }
            });
        } else {
            if (mResult != null) {
                mResult.success(-100);
            }
        }
    }

    /**
     *  企业pdf电子签名
     */
    private void companySignPdf(String keyId, String eventData) {
        final MethodChannel.Result reply = mResult;
        if (mMoKeyEngine != null) {
            mMoKeyEngine.doCompanySign(keyId, eventData, new OnCompanySignResult() {
                @Override
                public void onCompanySignResult(int errorCode, String accessToken) {
                    Log.e(TAG, "企业签名"+ "\terrorCode：" + errorCode);
                    if (reply != null) {
                        // The accessToken given to the callback is not passed on; Dart sees only
                        // errorCode.
                        reply.success(errorCode);
                    }
                }
            });
        } else {
            if (mResult != null) {
                mResult.success(-100);
            }
        }
    }

    /**
     *  企业pdf电子印章
     */
    private void companyStampPdf(String keyId, String eventData) {
        final MethodChannel.Result reply = mResult;
        if (mMoKeyEngine != null) {
            mMoKeyEngine.doCompanyPDFStamp(keyId, eventData, new OnCompanyPDFStampResult() {
                @Override
                public void onCompanyPDFStampResult(int errorCode, String accessToken) {
                    // mMoKeyEngine is read when the callback runs, so the log pairs the code with
                    // that engine's message for it.
                    Log.e(TAG, "企业pdf签章"+ "\terrorCode：" + errorCode
                            + mMoKeyEngine.getErrMsg(errorCode));
                    if (reply != null) {
                        reply.success(errorCode);
                    }
                }
            });
        } else {
            if (mResult != null) {
                mResult.success(-100);
            }
        }
    }
  
}
