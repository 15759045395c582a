/*
 * Checks a scanned QR code's content from the server, then starts the key engine step that fits
 * its type. The code is rejected if it has no data, if it has expired, or if its type belongs to a
 * different operation than owner.currentOp. It is also rejected if the server's signature over it
 * fails to verify against the stored server public key. A verified code is kept in
 * owner.qrContent, which the signing, stamp image and user sign callbacks read later.
 */
package cn.veltanix.mobile.key.sdk.api;

import android.app.Activity;
import android.content.Intent;

import cn.veltanix.mobile.key.sdk.utils.Base64Util;
import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;
import cn.veltanix.mobile.key.sdk.activity.CollectionSignActivity;
import cn.veltanix.mobile.key.sdk.httpEntity.QRCodeContentRes;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseDialogCallback;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import okhttp3.Call;
import okhttp3.Response;

class QrCodeCallback extends ResponseDialogCallback {
    final KeySdkClient owner;

    QrCodeCallback(KeySdkClient client, Activity activity) {
        super(activity);
        owner = client;
    }

    public void handleQrCodeResponse(ResponseInfo<QRCodeContentRes> info, Call call, Response response) {
        if (info.errorCode == 810000) {
            // A success reply without data dispatches 160113.
            if (info.getData() == null) {
                owner.dispatchResult(owner.currentOp, 160113, null, null, null);
                return;
            }

            QRCodeContentRes qrCode = info.getData();
            // expDate is parsed as epoch milliseconds and compared with the current time, so a
            // code whose expiry equals the current millisecond already counts as expired and
            // dispatches 160112.
            long expTime = Long.parseLong(qrCode.expDate);
            if (expTime <= System.currentTimeMillis()) {
                owner.dispatchResult(owner.currentOp, 160112, null, null, null);
                return;
            }

            // The QR code type must match the current operation
            if (qrCode.type == 2 && owner.currentOp != 101) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 3 && owner.currentOp != 102) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 5 && owner.currentOp != 103) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 6 && owner.currentOp != 104) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 8 && owner.currentOp != 112) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 4 && owner.currentOp != 105) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 7 && owner.currentOp != 106) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 9 && owner.currentOp != 113) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 10 && owner.currentOp != 114) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 21 && owner.currentOp != 131) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 22 && owner.currentOp != 132) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 23 && owner.currentOp != 133) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            } else if (qrCode.type == 24 && owner.currentOp != 134) {
                owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                return;
            }

            // Reaching this point means either the type matched its paired operation (2 with 101,
            // 3 with 102, 5 with 103, 6 with 104, 8 with 112, 4 with 105, 7 with 106, 9 with 113,
            // 10 with 114, 21 to 24 with 131 to 134) or the type has no pair, in which case the
            // final else below dispatches 160108.
            try {
                // Any exception from decoding, verifying, signing or launching the activity in
                // this block is caught below and dispatched as 160102.
                String serverPubKeyText = owner.keyStorage.getString("STORE_KEY_SERVER_PUBKEY");
                byte[] serverPubKey = Base64Util.decode(serverPubKeyText);
                byte[] signData = qrCode.getSignData().getBytes();
                byte[] sign = Base64Util.decode(qrCode.sign);

                // The server public key is read from keyStorage as Base64. The signature is
                // checked over the bytes of getSignData(), and a false result dispatches 160114.
                boolean verifyResult = CryptoUtil.getInstance().verify(serverPubKey, signData, sign);
                if (verifyResult) {
                    // qrContent is set only after verification succeeds, so later steps see only a
                    // verified code.
                    owner.qrContent = qrCode;

                    // Types 2, 3, 7 and 9 sign signContent directly, with showContent passed as
                    // the third argument. SignResultCallback.onSignData then picks the request by
                    // the same qrContent type.
                    if (qrCode.type == 2 || qrCode.type == 3 || qrCode.type == 7 || qrCode.type == 9) {
                        byte[] signData1 = qrCode.signContent.getBytes();
                        owner.keyEngine.sign(owner.keyName, signData1, qrCode.showContent.getBytes());
                    } else if (qrCode.type == 4 || qrCode.type == 10) {
                        // Types 4 and 10 are passed to invokeNotifyKeyEngine with showContent
                        // instead of being signed here.
                        KeySdkClient.invokeNotifyKeyEngine(owner, qrCode.showContent.getBytes());
                    } else if (qrCode.type == 5 || qrCode.type == 8) {
                        // Types 5 and 8 first need a signature image. requestSignImage is answered
                        // by SignImgCallback, which continues the signing when currentOp is 103 or
                        // 112, the operations paired with these types.
                        try {
                            owner.requestSignImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.dispatchResult(owner.currentOp, 160102, null, null, null);
                        }
                    } else if (qrCode.type == 6) {
                        // For type 6, owner is registered with CollectionSignHelper before
                        // CollectionSignActivity starts with request code 1010 and currentOp as
                        // the type extra. The cast requires owner.context to be an Activity.
                        CollectionSignHelper.getInstance().setClient(owner);
                        Intent intent = new Intent(owner.context, CollectionSignActivity.class);
                        intent.putExtra("type", owner.currentOp);
                        ((Activity) owner.context).startActivityForResult(intent, 1010);
                    } else if (qrCode.type == 21 || qrCode.type == 22 || qrCode.type == 23 || qrCode.type == 24) {
                        // Company types 21 to 24 are signed the same way as the user types.
                        // onSignData later sends them as company requests instead.
                        byte[] signData1 = qrCode.signContent.getBytes();
                        owner.keyEngine.sign(owner.keyName, signData1, qrCode.showContent.getBytes());
                    } else {
                        // No operation takes this type
                        owner.dispatchResult(owner.currentOp, 160108, null, null, null);
                    }
                } else {
                    owner.dispatchResult(owner.currentOp, 160114, null, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();

                owner.dispatchResult(owner.currentOp, 160102, null, null, null);
            }
        } else {
            // Any reply code other than 810000 is dispatched unchanged.
            owner.dispatchResult(owner.currentOp, info.errorCode, null, null, null);
        }

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        // A failed request dispatches 160115 for the current operation.
        owner.dispatchResult(owner.currentOp, 160115, null, null, null);
    }

    @Override
    public void onSuccess(Object result, Call call, Response response) {
        handleQrCodeResponse((ResponseInfo) result, call, response);
    }
}
