/*
 * Tests the TrustSign signing API and its DataSignEngine. A full two-signer session is run, and
 * the encrypted request it produces is decrypted with the private key from a PKCS12 test resource
 * and checked field by field. Other tests cover the order in which readiness codes appear, the
 * engine's rules for business id, certificate and signers, the config constructors' validation,
 * and the CrashHandler log format. Signature boards run as Robolectric dialogs and are drawn on by
 * drawAndConfirm.
 */
package cn.veltanix.sign.android.api.sign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.veltanix.sign.android.api.domain.EvidenceType;
import cn.veltanix.sign.android.api.domain.OriginalType;
import cn.veltanix.sign.android.api.domain.SignResult;
import cn.veltanix.sign.android.api.sign.digest.SignCrypto;
import cn.veltanix.sign.android.api.sign.task.base.SignTask;
import cn.veltanix.sign.android.api.util.CrashHandler;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrustSignTest
{
    /**
     * BUSINESS has 16 characters; sessionRules shows a 15-character value is refused with 120201.
     */
    static final String BUSINESS = "0123456789abcdef", HTML = "<html><body>hi</body></html>";
    /**
     * The same password opens the store and the server key entry.
     */
    static final char[] PASS = "trustsign".toCharArray();
    KeyStore ks;
    String cert;
    Activity activity;

    @Before
    public void setUp() throws Exception
    {
        ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("/trustsign/server.p12"), PASS);
        // setTServerCert takes the certificate as Base64 of its DER encoding; the private key from
        // the same store later unwraps the session key.
        cert = Base64.getEncoder().encodeToString(ks.getCertificate("server").getEncoded());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static byte[] b64(JsonObject o, String name)
    {
        return Base64.getDecoder().decode(o.get(name).getAsString());
    }

    static void drawAndConfirm()
    {
        // Idling first lets the dialog that showTSignBoard opened be built before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        // The loop traces down at (20,40), move at (50,50) and up at (80,60), a non-empty stroke.
        for (int i = 0; i < 3; i++)
            root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 20 + 30 * i, 40 + 10 * i, 0));
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
    }

    @Test
    public void signedRequestDecryptsToTheForm() throws Exception
    {
        TrustSignAPI api = new TrustSignAPI(activity);
        List<SignResult> results = new ArrayList<>();
        api.setOnTrustSignResultListener(results::add);
        // Each setter returns 0 when it accepts its input.
        assertEquals(0, api.setTBusiness(BUSINESS));
        assertEquals(0, api.setTServerCert(cert));
        assertEquals(0, api.setTOriginal(new OriginalConfig(OriginalType.ORIGINAL_TYPE_HTML, HTML.getBytes())));
        for (int i = 1; i <= 2; i++)
        {
            UserSignConfig user = new UserSignConfig(i, 3, "signer" + i);
            SignRule rule = new SignRule();
            rule.setXYZRule(new SignRule.XYZRule(100, 500, 200, 440, 1));
            user.setSignRule(rule);
            assertEquals(0, api.addTUserSign(user));
            assertEquals(0, api.addTEvidence(i, ("photo" + i).getBytes(), EvidenceType.EVIDENCE_TYPE_PHOTO));
            // Drawing and confirming the board for signer i sends one SignResult to the listener.
            assertEquals(0, api.showTSignBoard(i));
            drawAndConfirm();
        }
        assertEquals(0, api.addTUnitSign(new UnitSignConfig("rule-7")));
        // addTUnitSign adds no result, so exactly the two signer results are present.
        assertEquals(2, results.size());
        assertEquals(2, results.get(1).getSignIndex());
        assertEquals(0, results.get(1).getResultCode());

        // genTEncData returns an Object, here a JSON string with SessionKey, SignReq and
        // SignReqDig.
        JsonObject req = JsonParser.parseString((String) api.genTEncData()).getAsJsonObject();
        CRC32 crc = new CRC32();
        // The CRC covers the bytes of the Base64 text of SignReq, not the decoded bytes. It is
        // compared as 8 zero-padded lowercase hex digits, so a CRC of 0x1a2b must appear as
        // 00001a2b.
        crc.update(req.get("SignReq").getAsString().getBytes());
        assertEquals(String.format("%08x", crc.getValue()), req.getAsJsonObject("SignReqDig").get("Value").getAsString());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey("server", PASS));
        // RSA with PKCS#1 v1.5 padding unwraps the AES session key.
        byte[] key = rsa.doFinal(b64(req, "SessionKey")), enc = b64(req, "SignReq");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The decoded SignReq carries the 16-byte IV first and the CBC ciphertext after it; 80
        // decoded bytes would give a 16-byte IV and 64 bytes of ciphertext.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(enc, 0, 16));
        JsonObject form = JsonParser.parseString(new String(aes.doFinal(enc, 16, enc.length - 16), UTF_8)).getAsJsonObject();

        assertEquals(BUSINESS, form.get("Channel").getAsString());
        // The original HTML travels Base64-encoded in HtmlData and must come back byte for byte.
        assertEquals(HTML, new String(b64(form.getAsJsonObject("OriginalData"), "HtmlData"), UTF_8));
        JsonArray users = form.getAsJsonArray("UserSign");
        assertEquals(2, users.size());
        for (int i = 0; i < 2; i++)
        {
            JsonObject user = users.get(i).getAsJsonObject();
            // Signers appear in index order, signer1 first.
            assertEquals("signer" + (i + 1), user.get("Signer").getAsString());
            assertTrue(b64(user, "SignatureData").length > 0);
            // The evidence entry carries only a hash of the photo, in the hex form of
            // SignCrypto.hash, which SM3DigestTest checks.
            assertEquals(SignCrypto.hash(("photo" + (i + 1)).getBytes()),
                    user.getAsJsonArray("Evidence").get(0).getAsJsonObject().get("Hash").getAsString());
            JsonObject xyz = user.getAsJsonObject("SignRule").getAsJsonObject("XYZRule");
            // Only bounds are checked: the form's Right must exceed 100 and its Bottom stay below
            // 500.
            assertTrue(xyz.get("Right").getAsFloat() > 100 && xyz.get("Bottom").getAsFloat() < 500);
        }
        JsonObject unit = form.getAsJsonArray("UnitSign").get(0).getAsJsonObject();
        // The UnitSignConfig string is carried as the SignRule's Tid.
        assertEquals("rule-7", unit.getAsJsonObject("SignRule").get("Tid").getAsString());
    }

    @Test
    public void readyCodesComeInOrder()
    {
        // An engine built without an Activity reports 120101.
        assertEquals(120101, new DataSignEngine().checkReady());
        TrustSignAPI api = new TrustSignAPI(activity);
        // Readiness codes follow setup order: 120202 with no business, then 120902 with no
        // certificate, then 120602 until a signer has signature data.
        assertEquals(120202, api.isReadyToGen());
        api.setTBusiness(BUSINESS);
        assertEquals(120902, api.isReadyToGen());
        api.setTServerCert(cert);
        assertEquals(120602, api.isReadyToGen());
        UserSignConfig user = new UserSignConfig(1, 3, "a");
        api.addTUserSign(user);
        assertEquals(120602, api.isReadyToGen());
        // Setting data on the config after it was added changes readiness, so the API keeps that
        // same object.
        user.setSignatureData("c2ln");
        assertEquals(0, api.isReadyToGen());
    }

    @Test
    public void sessionRules() throws Exception
    {
        DataSignEngine engine = new DataSignEngine(activity);
        // An empty business gives 120202 and a 15-character one gives 120201.
        assertEquals(120202, engine.setBusiness(""));
        assertEquals(120201, engine.setBusiness("0123456789abcde"));
        assertEquals(120901, engine.setServerCert(null));
        // A Base64 string that does not parse as a certificate gives 120902; a null gives 120901.
        assertEquals(120902, engine.setServerCert("bm90IGEgY2VydA=="));
        assertEquals(0, engine.setServerCert(cert));
        // A signer with a null name is refused with 120401.
        assertEquals(120401, engine.addUserSign(new UserSignConfig(1, 3, null)));
        UserSignConfig first = new UserSignConfig(1, 3, "a"), second = new UserSignConfig(2, 3, "b");
        UserSignConfig again = new UserSignConfig(1, 3, "c");
        engine.addUserSign(first);
        engine.addUserSign(second);
        engine.addUserSign(again);
        // Adding index 1 again replaces the first entry in place, so the order stays [again,
        // second].
        assertEquals(List.of(again, second), engine.store.getUserSigns());

        // A task whose start throws NoClassDefFoundError makes startSign return -1 instead of
        // propagating, while signer 1 still starts with 0.
        second.signTask = new SignTask()
        {
            public void start()
            {
                throw new NoClassDefFoundError("photo plug-in");
            }
        };
        assertEquals(-1, engine.startSign(2));
        assertEquals(0, engine.startSign(1));

        again.setSignatureData("c2ln");
        assertNotNull(DataSignEngine.buildEncryptedRequest(engine.store));
        // Building the request drops the signer that has no signature data, leaving only again in
        // the store.
        assertEquals(List.of(again), engine.store.getUserSigns());
    }

    /**
     * Only an IllegalArgumentException passes; any other exception propagates and fails the test.
     */
    static void assertRejected(Runnable make)
    {
        try
        {
            make.run();
            fail("accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void configsRejectWhatTheirCommentsReject()
    {
        // The valid forms must construct without throwing, so each rejection below comes from the
        // single changed argument.
        new OriginalConfig(OriginalType.ORIGINAL_TYPE_HTML, HTML.getBytes());
        assertRejected(() -> new OriginalConfig(OriginalType.ORIGINAL_TYPE_HTML, "just plain text".getBytes()));
        assertRejected(() -> new OriginalConfig(OriginalType.ORIGINAL_TYPE_PDF, new byte[0]));
        new SignRule.XYZRule(100, 500, 200, 440, 1);
        // XYZRule is refused when the second argument is 900, or the third is 110 or 500.
        assertRejected(() -> new SignRule.XYZRule(100, 900, 200, 440, 1));
        assertRejected(() -> new SignRule.XYZRule(100, 500, 110, 440, 1));
        assertRejected(() -> new SignRule.XYZRule(100, 500, 500, 440, 1));
        // An empty first argument to KWRule, and a null to UnitSignConfig, are refused.
        assertRejected(() -> new SignRule.KWRule("", 0, 0, 1));
        assertRejected(() -> new UnitSignConfig(null));
    }

    @Test
    public void crashHandlerLogsTheTraceUnderTrustSign()
    {
        new CrashHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom", new RuntimeException("root")));
        String log = ShadowLog.getLogsForTag("TrustSign").get(0).msg;
        // Message and trace are joined with no separator: "boom" followed by "at:" reads
        // "boomat:", and the cause appears as "Caused by:root" followed by a new line and "at:".
        assertTrue(log, log.startsWith("boomat:") && log.contains("Caused by:root\nat:"));
    }
}
