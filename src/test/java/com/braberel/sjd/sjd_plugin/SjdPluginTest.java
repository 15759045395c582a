/*
 * Exercises SjdPlugin the way Flutter drives it, over the sjd_plugin channel. registerWith
 * receives a Registrar exposing a messenger and an Activity; each call is sent as a MethodCall,
 * and the Result appends success values, or "notImplemented", to a list. call() types any PINs
 * given and then waits for one reply, reusing ShieldTestSupport's static server, keyboard and
 * await. The tests cover answers before init, activation and login, reset and PIN change, and
 * company signing.
 */
package com.braberel.sjd.sjd_plugin;

import static cn.veltanix.mobile.key.sdk.api.ShieldTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each channel method, as Flutter calls it, through registerWith and onMethodCall. */
@RunWith(RobolectricTestRunner.class)
public class SjdPluginTest {
    private final List<Object> replies = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();

    private void register(Activity activity) {
        // The Registrar supplies only the messenger and the Activity; registering again with a
        // null Activity is how init is made to fail.
        SjdPlugin.registerWith(new PluginRegistry.Registrar() {
            public BinaryMessenger messenger() {
                return messenger;
            }

            public Activity activity() {
                return activity;
            }
        });
    }

    private void send(String method, Object arguments, List<Object> into) {
        // Each call gets its own Result, so a reply lands only in the list passed as into.
        messenger.send("sjd_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                into.add(result);
            }

            public void notImplemented() {
                into.add("notImplemented");
            }
        });
    }

    /**
     * The PINs are typed in order before waiting, so operations that open two keyboards receive
     * both entries; with no PINs, the reply must come without any keyboard.
     */
    private Object call(String method, Object arguments, String... pins) throws Exception {
        send(method, arguments, replies);
        for (String pin : pins) {
            type(pin);
        }
        await(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private void init() throws Exception {
        register(activity());
        assertEquals(true, call("init", Map.of("url", rootPath())));
    }

    private Map<String, String> args(String keyId, String eventData) {
        return Map.of("keyId", keyId, "eventData", eventData);
    }

    @Test
    public void answersBeforeInitAndUnknownMethods() throws Exception {
        register(activity());
        // getPlatformVersion answers before init, while key methods return -100 until init
        // succeeds.
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null));
        assertEquals(-100, call("activateMoKey", "plugin-0"));
        assertEquals(-100, call("doUserLogin", args("plugin-0", "x")));
        // Before init, getErrMsg returns the code itself; after init it returns the message text.
        assertEquals(160109, call("getErrMsg", 160109));
        assertEquals("notImplemented", call("unknown", null));
        register(null);
        // With a null Activity, init answers false.
        assertEquals(false, call("init", Map.of("url", rootPath())));
    }

    @Test
    public void activatesAndLogsIn() throws Exception {
        init();
        assertEquals(0, call("activateMoKey", "plugin-1", "123456"));
        // A repeat activation gives 160106, and an empty keyId gives 160103; neither opens a
        // keyboard.
        assertEquals(160106, call("activateMoKey", "plugin-1"));
        assertEquals(160103, call("activateMoKey", ""));
        assertEquals(0, call("doUserLogin", args("plugin-1", event("plugin-1", 2)), "123456"));
        // A key never activated gives 160105 without a keyboard.
        assertEquals(160105, call("doUserLogin", args("plugin-none", event("plugin-none", 2))));
        List<Object> login = new ArrayList<>();
        // While this login waits at its keyboard, getErrMsg still answers at once. After typing,
        // only the login list gets the 0, and replies stays empty.
        send("doUserLogin", args("plugin-1", event("plugin-1", 2)), login);
        assertEquals("手机盾口令不正确", call("getErrMsg", 160109));
        type("123456");
        await(() -> !login.isEmpty());
        assertEquals(List.of(0), login);
        assertTrue(replies.isEmpty());
        // init accepts a plain http root and answers true, yet the next activation fails with
        // 160225.
        assertEquals(true, call("init", Map.of("url", "http://127.0.0.1")));
        assertEquals(160225, call("activateMoKey", "plugin-2"));
    }

    @Test
    public void resetsAndModifiesPin() throws Exception {
        init();
        call("activateMoKey", "plugin-3", "123456");
        assertEquals(0, call("doUserReset", args("plugin-3", event("plugin-3", 4)), "111111"));
        String shortId = server.newEvent("plugin-3", 4, 60000, null, null).get("eventId").getAsString();
        // doUserReset accepts a bare eventId as well as eventData; an empty value gives 160104
        // with no keyboard.
        assertEquals(0, call("doUserReset", args("plugin-3", shortId), "222222"));
        assertEquals(160104, call("doUserReset", args("plugin-3", "")));
        // modifyPin takes the current PIN, then the new one.
        assertEquals(0, call("modifyPin", Map.of("keyId", "plugin-3"), "222222", "333333"));
        assertEquals(0, call("doUserLogin", args("plugin-3", event("plugin-3", 2)), "333333"));
    }

    @Test
    public void signsAndStampsForTheCompany() throws Exception {
        init();
        call("activateMoKey", "plugin-4", "123456");
        assertEquals(0, call("doCompanySign", args("plugin-4", event("plugin-4", 22)), "123456", "123456"));
        // A wrong second entry gives 811021, as in KeySdkClientTest.
        assertEquals(811021, call("doCompanySign", args("plugin-4", event("plugin-4", 22)), "123456", "000000"));
        assertEquals(0, call("doCompanyPDFStamp", args("plugin-4", event("plugin-4", 24)), "123456", "123456"));
    }
}
