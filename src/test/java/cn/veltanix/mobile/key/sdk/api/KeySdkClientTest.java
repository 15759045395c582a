/*
 * Drives each KeySdkClient operation end to end against the in-process KeyServer that
 * ShieldTestSupport starts. Each test activates a key with PIN 123456 and asks the server for an
 * event of a given type through event(keyId, type). It then starts the client call, answers the
 * PIN keyboard with type, and reads the callback's code with result(). Callbacks only append to
 * the shared results list, and result() pumps the main looper until an entry arrives, so
 * assertions see codes in the order the operations finished. Zero is success throughout.
 */
package cn.veltanix.mobile.key.sdk.api;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The operations of KeySdkClient against the key server stand-in, PINs typed on the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeySdkClientTest extends ShieldTestSupport {
    /**
     * Logs in with a type-2 event and discards signValue, keeping only the code. Later tests use
     * it to prove which PIN the key accepts after a PIN-changing operation.
     */
    private void login(String keyId, String pin, int expected) throws Exception {
        client.userLogin(keyId, event(keyId, 2), (code, signValue) -> results.add(code));
        type(pin);
        assertEquals(expected, result());
    }

    @Test
    public void activatesAndLogsInTwoKeys() throws Exception {
        // Both keys go through the same client, so one client holds more than one activated key at
        // a time.
        for (String keyId : new String[]{"login-1", "login-2"}) {
            login(activate(keyId), "123456", 0);
        }
        // The cast fixes which callback interface the method reference implements. A second
        // activation of login-1 reports 160106 with no keyboard typed.
        client.activateKey("login-1", (Interface.OnActivateResult) results::add);
        assertEquals(160106, result());
    }

    @Test
    public void signsUserSignAndUpdate() throws Exception {
        String keyId = activate("sign-1");
        // userSign uses event type 3 and userUpdate uses type 9, both answered with the activation
        // PIN; the closing login shows the key still accepts 123456.
        client.userSign(keyId, event(keyId, 3), (code, show) -> results.add(code));
        type("123456");
        assertEquals(0, result());
        client.userUpdate(keyId, event(keyId, 9), results::add);
        type("123456");
        assertEquals(0, result());
        login(keyId, "123456", 0);
    }

    @Test
    public void stampsWithDrawnThenStoredImage() throws Exception {
        String keyId = activate("stamp-1");
        // For userStamp the signature board comes first and the PIN second, so drawSignature must
        // run before type.
        client.userStamp(keyId, event(keyId, 5), (code, show) -> results.add(code));
        drawSignature(activity, true);
        type("123456");
        assertEquals(0, result());
        // userPdfStamp, type 8, opens no board here and needs only the PIN.
        client.userPdfStamp(keyId, event(keyId, 8), (code, sign) -> results.add(code));
        type("123456");
        assertEquals(0, result());
    }

    @Test
    public void setsAndGetsStampImageAndComments() throws Exception {
        String keyId = activate("image-1");
        // setStampImage answers with the image bytes once the board is confirmed; getStampImage
        // must return the same bytes, compared by content.
        client.setStampImage(keyId, (code, image) -> results.add(image));
        drawSignature(activity, true);
        byte[] saved = (byte[]) result();
        client.getStampImage(keyId, (code, image) -> results.add(image));
        assertArrayEquals(saved, (byte[]) result());
        client.userComment(keyId, event(keyId, 6), (code, show) -> results.add(code));
        drawSignature(activity, true);
        type("123456");
        assertEquals(0, result());
    }

    @Test
    public void changesKeyWithTheChangeImage() throws Exception {
        String keyId = activate("change-1");
        // genChangeImage, type 7, returns PNG bytes after the PIN is entered.
        client.genChangeImage(keyId, event(keyId, 7), (code, image) -> results.add(image));
        type("123456");
        byte[] png = (byte[]) result();
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The pixels are read row by row with stride equal to the width, which is the layout
        // RGBLuminanceSource expects for the QR decode.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        // A second client on a fresh Activity acts as the receiving device; it consumes the
        // decoded text and sets PIN 654321.
        KeySdkClient newDevice = client(activity());
        newDevice.changeKey(content, results::add);
        type("654321");
        assertEquals(0, result());
        // The original client then logs in with the new PIN, which shows the change reached the
        // server's key.
        login(keyId, "654321", 0);
    }

    @Test
    public void resetsAndFastResets() throws Exception {
        String keyId = activate("reset-1");
        // userReset accepts full eventData here, and on the second call a bare eventId; each reset
        // installs the PIN typed.
        client.userReset(keyId, event(keyId, 4), results::add);
        type("111111");
        assertEquals(0, result());
        // The bare eventId comes from a new type-4 event created with lifetime argument 60000, not
        // the 300000 that event() passes.
        String shortId = server.newEvent(keyId, 4, 60000, null, null).get("eventId").getAsString();
        client.userReset(keyId, shortId, results::add);
        type("222222");
        assertEquals(0, result());
        // Fast reset, type 10, leaves 333333 as the PIN, as the final login checks.
        client.userFastReset(keyId, event(keyId, 10), results::add);
        type("333333");
        assertEquals(0, result());
        login(keyId, "333333", 0);
    }

    @Test
    public void signsForTheCompany() throws Exception {
        String keyId = activate("company-1");
        client.companyLogin(keyId, event(keyId, 21), (code, sign) -> results.add(code));
        type("123456");
        assertEquals(0, result());
        // companySign opens the keyboard twice; both entries are 123456.
        client.companySign(keyId, event(keyId, 22), (code, show) -> results.add(code));
        type("123456");
        type("123456");
        assertEquals(0, result());
        client.companyStamp(keyId, event(keyId, 23), (code, show) -> results.add(code));
        type("123456");
        // A second entry of 999999 instead of 123456 makes companyStamp report 811021.
        type("999999");
        assertEquals(811021, result());
        client.companyPdfStamp(keyId, event(keyId, 24), (code, sign) -> results.add(code));
        type("123456");
        // Cancelling the second keyboard of companyPdfStamp reports 160226.
        cancelKeyboard();
        assertEquals(160226, result());
    }

    @Test
    public void modifiesPinThenSignsWithTheNewOne() throws Exception {
        String keyId = activate("pin-1");
        // modifyKey opens two keyboards in turn: the current PIN, then the new one.
        client.modifyKey(keyId, results::add);
        type("123456");
        type("777777");
        assertEquals(0, result());
        // After the change, the old PIN gives 160109 and the new PIN gives 0.
        login(keyId, "123456", 160109);
        login(keyId, "777777", 0);
    }

    @Test
    public void activatesByScanAndTellsKeyStateAndDeviceId() throws Exception {
        // An empty scan code yields 160224 without any keyboard, and the key stays inactive:
        // getKeyState then reports 160105.
        client.activateByScan("scan-1", "", (Interface.OnActivateResult) results::add);
        assertEquals(160224, result());
        client.getKeyState("scan-1", results::add);
        assertEquals(160105, result());
        client.activateByScan("scan-1", "CODE-1", (Interface.OnActivateResult) results::add);
        type("123456");
        assertEquals(0, result());
        client.getKeyState("scan-1", results::add);
        assertEquals(0, result());
        client.getDeviceId((code, id) -> results.add(id));
        // The device id must equal CryptoUtil.toDeviceId applied to Build.SERIAL as Robolectric
        // reports it.
        assertEquals(CryptoUtil.toDeviceId(android.os.Build.SERIAL), result());
    }
}
