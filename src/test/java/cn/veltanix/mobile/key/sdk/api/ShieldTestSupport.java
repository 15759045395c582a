/*
 * Shared harness for the phone-shield tests. One KeyServer per JVM is started lazily on port 0 and
 * addressed through the port it reports. Every test gets a fresh Activity and KeySdkClient in
 * setUp, and client callbacks append to results. All waiting is polling: await idles the main
 * looper every 10 ms for up to 20 s. The PIN keyboard is found as Robolectric's latest popup
 * window, and the signature board is launched by hand from the intent the client recorded.
 * SjdPluginTest imports the static helpers without extending the class.
 */
package cn.veltanix.mobile.key.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.veltanix.mobile.key.api.view.PasswordView;
import cn.veltanix.mobile.key.sdk.activity.CollectionSignActivity;
import cn.veltanix.mobile.key.sdk.R;
import cn.veltanix.mobile.key.sdk.entity.Configs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keyserver.KeyServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the phone-shield tests: the key server in-process, the keyboard, waiting; and,
 * for the client tests that extend it, a client on a new Activity with its results.
 */
public class ShieldTestSupport {
    /**
     * JUnit builds a new instance per test, so the list starts empty each time; a result a test
     * never reads would shift every later result() in that test.
     */
    protected final List<Object> results = new ArrayList<>();
    protected Activity activity;
    protected KeySdkClient client;

    @Before
    public void setUp() throws Exception {
        activity = activity();
        client = client(activity);
    }

    /**
     * Takes the oldest result first and fails with "timed out" if none arrives within 20 s.
     */
    protected Object result() throws Exception {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Returns the keyId unchanged so calls can nest, as in login(activate(id), ...).
     */
    protected String activate(String keyId) throws Exception {
        client.activateKey(keyId, (Interface.OnActivateResult) results::add);
        type("123456");
        assertEquals(0, result());
        return keyId;
    }

    /**
     * Static and public so it is shared by every test class in the JVM. Read it directly only
     * after server() has run, for example through rootPath or event, or it is still null.
     */
    public static KeyServer server;

    /**
     * synchronized so that concurrent first callers cannot start two servers.
     */
    public static synchronized KeyServer server() throws Exception {
        if (server == null) {
            server = new KeyServer(0, "123456");
            server.start();
        }
        return server;
    }

    public static String rootPath() throws Exception {
        return "https://127.0.0.1:" + server().getPort();
    }

    public static Activity activity() {
        // setup() drives the Activity through create, start and resume, so the client gets a live
        // Activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static KeySdkClient client(Activity activity) throws Exception {
        // Only the root path is set; every other Configs field keeps its default.
        Configs configs = new Configs();
        configs.setRootPath(rootPath());
        return new KeySdkClient(activity, configs);
    }

    /** The eventData a user scans for a new event of that key and type. */
    public static String event(String keyId, int type) throws Exception {
        // newEvent returns a JSON object, and only its eventData field is what a user would scan.
        return server().newEvent(keyId, type, 300000, null, null).get("eventData").getAsString();
    }

    /** Runs the main looper until done, or fails after 20 s. */
    public static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the callbacks the client posted to the main looper; the sleep gives
            // other threads time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The keyboard showing now, or null. */
    public static PasswordView keyboard() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A dismissed keyboard can remain the latest popup, so isShowing keeps type from pressing
        // keys on a stale view.
        return popup != null && popup.isShowing() && popup.getContentView() instanceof PasswordView
                ? (PasswordView) popup.getContentView() : null;
    }

    /** Waits for the keyboard, then presses the digits on it. */
    public static void type(String digits) throws Exception {
        await(() -> keyboard() != null);
        PasswordView view = keyboard();
        for (char c : digits.toCharArray()) {
            // c - '0' maps '0' through '9' to indexes 0 through 9 of DIGITS; any other character
            // falls outside the array and throws.
            view.findViewById(DIGITS[c - '0']).performClick();
        }
        // Idling after the last digit lets work posted by the keyboard run before the caller's
        // next await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the keyboard, then presses its cancel key. */
    public static void cancelKeyboard() throws Exception {
        await(() -> keyboard() != null);
        keyboard().findViewById(R.id.key_enter_btn_num11).performClick();
    }

    /**
     * Starts the signature board from the intent the client recorded, as Android would, draws a
     * stroke and presses confirm, or cancel.
     */
    public static void drawSignature(Activity activity, boolean confirm) throws Exception {
        // peek waits without consuming; get then removes the intent, so the next drawSignature
        // waits for the next board the client starts.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity board = Robolectric.buildActivity(CollectionSignActivity.class, intent).setup().get();
        // Assumes the board's layout: the first content child holds the pad at index 0 and a
        // button row at index 1, where index 1 confirms and index 0 cancels.
        ViewGroup root = (ViewGroup) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
        View pad = root.getChildAt(0);
        // The stroke goes from (10,10) at time 0 to (60,40) at time 10.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ((ViewGroup) root.getChildAt(1)).getChildAt(confirm ? 1 : 0).performClick();
    }

    /**
     * The array index equals the digit, so DIGITS[7] is the id of the 7 key.
     */
    private static final int[] DIGITS = {R.id.key_enter_btn_num0, R.id.key_enter_btn_num1, R.id.key_enter_btn_num2,
            R.id.key_enter_btn_num3, R.id.key_enter_btn_num4, R.id.key_enter_btn_num5, R.id.key_enter_btn_num6,
            R.id.key_enter_btn_num7, R.id.key_enter_btn_num8, R.id.key_enter_btn_num9};
}
