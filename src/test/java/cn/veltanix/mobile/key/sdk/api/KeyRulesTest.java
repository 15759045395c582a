/*
 * Calls KeySdkClient operations and callbacks directly and compares the codes that listeners add
 * to results. Checks read those codes one at a time through result() or as a whole list. client,
 * server, activate and event are inherited from ShieldTestSupport.
 */
package cn.veltanix.mobile.key.sdk.api;

import static org.junit.Assert.*;

import cn.veltanix.mobile.key.sdk.entity.Configs;
import cn.veltanix.mobile.key.sdk.httpEntity.GetSignImgRes;
import cn.veltanix.mobile.key.sdk.httpUtils.ResponseInfo;
import cn.veltanix.mobile.key.sdk.utils.Base64Util;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the operations rest on: preconditions, content checks, code mapping, parsing. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest extends ShieldTestSupport {
    @Test
    public void checksPreconditionsInEachOperationsOrder() throws Exception {
        Interface.OnUserSignResult sign = (code, show) -> results.add(code);
        // Empty key and content answer 160104, an empty key alone answers 160103, and an unknown
        // key answers 160105.
        client.userSign("", "", sign);
        client.userSign("", "x", sign);
        client.userSign("nokey", "x", sign);
        client.sdkConfig.setRootPath("http://127.0.0.1");
        client.userSign("nokey", "x", sign);
        client.userUpdate("", "x", results::add);
        client.modifyKey("nokey", results::add);
        assertEquals(List.of(160104, 160103, 160105, 160225, 160225, 160105), results);
    }

    @Test
    public void rejectsContentOfAnotherTypeExpiredOrBadlySigned() throws Exception {
        String keyId = activate("rules-1");
        client.userSign(keyId, event(keyId, 2), (code, show) -> results.add(code));
        assertEquals(160108, result());
        // An event built with -1000 answers 160112, forty zero bytes answer 160111, and an event
        // for another key id answers 811018.
        client.userLogin(keyId, server.newEvent(keyId, 2, -1000, null, null).get("eventData").getAsString(),
                (code, sign) -> results.add(code));
        assertEquals(160112, result());
        client.userLogin(keyId, Base64Util.encode(new byte[40]), (code, sign) -> results.add(code));
        assertEquals(160111, result());
        client.userLogin(keyId, event("someone-else", 2), (code, sign) -> results.add(code));
        assertEquals(811018, result());
        // Replacing the stored server key with the engine's own token makes a valid event answer
        // 160114.
        client.keyStorage.put("STORE_KEY_SERVER_PUBKEY", Base64Util.encode(client.keyEngine.getAccToken(client.keyName)));
        client.userLogin(keyId, event(keyId, 2), (code, sign) -> results.add(code));
        assertEquals(160114, result());
    }

    @Test
    public void reportsAStampImageWhoseHashDiffers() {
        // Operation 103 with an image whose hash field does not match its bytes reports 160120 and
        // nothing else.
        client.currentOp = 103;
        client.resultListener = (Interface.OnUserStampResult) (code, show) -> results.add(code);
        ResponseInfo<GetSignImgRes> info = new ResponseInfo<>();
        info.errorCode = 810000;
        info.data = new GetSignImgRes();
        info.data.signImg = Base64Util.encode("image".getBytes());
        info.data.signImgHash = "not its hash";
        new SignImgCallback(client, activity).handleSignImgResponse(info, null, null);
        assertEquals(List.of(160120), results);
    }

    @Test
    public void reportsCancelledKeyboardAndBoard() throws Exception {
        String keyId = activate("rules-2");
        client.userLogin(keyId, event(keyId, 2), (code, sign) -> results.add(code));
        // Cancelling the PIN keyboard answers 160226, and drawSignature with false answers 160119.
        cancelKeyboard();
        assertEquals(160226, result());
        client.userComment(keyId, event(keyId, 6), (code, show) -> results.add(code));
        drawSignature(activity, false);
        assertEquals(160119, result());
    }

    @Test
    public void trustsOnlyTheServerKeyOrTheGivenCertificate() throws Exception {
        // A stored key of 91 zero bytes makes getStampImage answer 160120. A client given the
        // server.pem certificate answers 811019 instead.
        client.keyStorage.put("STORE_KEY_SERVER_PUBKEY", Base64Util.encode(new byte[91]));
        client.getStampImage("rules-3", (code, image) -> results.add(code));
        assertEquals(160120, result());
        Configs configs = new Configs();
        configs.setRootPath(rootPath());
        configs.setHttpsCert(new String(KeyRulesTest.class.getResourceAsStream("/keyserver/server.pem").readAllBytes()));
        new KeySdkClient(activity, configs).getStampImage("rules-3", (code, image) -> results.add(code));
        assertEquals(811019, result());
    }

    @Test
    public void mapsEngineCodes() {
        client.keyName = "none";
        client.currentOp = 101;
        client.resultListener = new Interface.OnUserLoginResult() {
            public void onUserLoginResult(int errorCode, String signValue) {
                results.add(errorCode);
            }
        };
        SignResultCallback callback = new SignResultCallback(client);
        // 135004 maps to 160109, 135006 to 811030, 135007 to 160101 and 135701 to 160226, while
        // 135001 passes through unchanged.
        for (int code : new int[]{135004, 135006, 135007, 135701, 135001}) {
            callback.onSignCode(code);
        }
        callback.onSignData(135004, null);
        // A successful sign of 8 bytes for key name none answers 160223, which lands after the
        // 160109 from the failed data call.
        callback.onSignData(0, new byte[8]);
        assertEquals(List.of(160109, 811030, 160101, 160226, 135001, 160109, 160223), results);
        client.resultListener = (Interface.OnModifyResult) results::add;
        callback.onModifyCode(135701);
        // The modify listener shares results, so its 160226 is the eighth entry.
        assertEquals(160226, results.get(7));
    }

    @Test
    public void parsesSignInfoAndDropsResultsAfterClearState() {
        // Each signValues entry is itself JSON text, and the expected values show that cert,
        // signImage and signValue are read from inside it.
        String json = "{\"originalData\":\"o\",\"signValues\":[\"{\\\"cert\\\":\\\"c\\\",\\\"signImage\\\":\\\"i\\\",\\\"signValue\\\":\\\"v\\\"}\"]}";
        String data = Base64Util.encode(json.getBytes());
        assertEquals("o", client.parseSignInfo(InfoType.TYPE_ORIGINAL, data));
        assertEquals("c", client.parseSignInfo(InfoType.TYPE_CERT, data));
        assertEquals("i", client.parseSignInfo(InfoType.TYPE_IMAGE, data));
        assertEquals("v", client.parseSignInfo(InfoType.TYPE_SIGNVALUE, data));
        // A JSON object without the keys and an empty input both give null rather than an
        // exception.
        assertNull(client.parseSignInfo(InfoType.TYPE_CERT, Base64Util.encode("{}".getBytes())));
        assertNull(client.parseSignInfo(InfoType.TYPE_CERT, ""));

        client.resultListener = (Interface.OnActivateResult) results::add;
        // After clearState, a late dispatchResult reaches no listener.
        client.clearState();
        client.dispatchResult(100, 0, null, null, null);
        assertTrue(results.isEmpty());
    }
}
