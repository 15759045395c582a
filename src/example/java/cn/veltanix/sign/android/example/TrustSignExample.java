/*
 * Drives TrustSignAPI end to end under Robolectric, with a test Activity as host and the server
 * certificate read from the file named by the cert system property. A business id, an HTML
 * original, one user sign on board 1 with photo evidence, and one unit sign are set, and then
 * board 1 is shown. The test then acts as the user on the dialog that appears, drawing one stroke
 * and clicking Confirm. Last, it prints isReadyToGen and genTEncData. Every API call's return
 * value is printed as it goes.
 */
package cn.veltanix.sign.android.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.veltanix.sign.android.api.domain.EvidenceType;
import cn.veltanix.sign.android.api.domain.OriginalType;
import cn.veltanix.sign.android.api.sign.OriginalConfig;
import cn.veltanix.sign.android.api.sign.TrustSignAPI;
import cn.veltanix.sign.android.api.sign.UnitSignConfig;
import cn.veltanix.sign.android.api.sign.UserSignConfig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Builds a signed request: mvn -q -Pexample test -Dtest=TrustSignExample -Dcert=FILE, where FILE
 * holds the server's X.509 certificate as Base64 (PEM lines are fine).
 */
@RunWith(RobolectricTestRunner.class)
public class TrustSignExample
{
    @Test
    public void signAndGenerate() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The regex removes PEM marker lines of the form -----WORDS-----, leaving the Base64 body
        // with its line breaks.
        String cert = new String(Files.readAllBytes(Paths.get(System.getProperty("cert"))), UTF_8)
                .replaceAll("-----[A-Z ]+-----", "");
        TrustSignAPI api = new TrustSignAPI(activity);
        // The listener is registered before the board is shown, so the later Confirm click can
        // report the board index and result code through it.
        api.setOnTrustSignResultListener(r ->
                System.out.println("sign board " + r.getSignIndex() + ", result code " + r.getResultCode()));
        System.out.println("setTBusiness " + api.setTBusiness("0123456789abcdef"));
        System.out.println("setTServerCert " + api.setTServerCert(cert));
        byte[] html = "<html><body>I agree to the contract.</body></html>".getBytes(UTF_8);
        System.out.println("setTOriginal " + api.setTOriginal(new OriginalConfig(OriginalType.ORIGINAL_TYPE_HTML, html)));
        System.out.println("addTUserSign " + api.addTUserSign(new UserSignConfig(1, 3, "Zhang San")));
        System.out.println("addTEvidence " + api.addTEvidence(1, "photo bytes".getBytes(UTF_8), EvidenceType.EVIDENCE_TYPE_PHOTO));
        System.out.println("addTUnitSign " + api.addTUnitSign(new UnitSignConfig("server-rule-1")));
        System.out.println("showTSignBoard " + api.showTSignBoard(1));

        // The user's part: draw a stroke on the board, then press Confirm.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper first lets the dialog opened by showTSignBoard be posted before
        // it is looked up as the latest dialog.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The walk assumes that the content's first child is a root holding the board at index 0
        // and a button row at index 1, and that index 1 of that row is Confirm.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        View board = root.getChildAt(0);
        // The arguments to obtain are down time, event time, action, x, y and meta state. The
        // events fall at 0, 50 and 100 ms and trace (40,40) to (70,55) to (80,45).
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 70, 55, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 80, 45, 0));
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();

        // Both are queried only after the stroke and Confirm, so they see the finished board.
        System.out.println("isReadyToGen " + api.isReadyToGen());
        System.out.println("genTEncData " + api.genTEncData());
    }
}
