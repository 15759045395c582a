/*
 * Replays a script of method calls against SjdPlugin as Flutter would. A hand-made Registrar gives
 * the plug-in one BinaryMessenger and a Robolectric Activity. Each script line is either sent on
 * the sjd_plugin channel, with its JSON arguments converted to the codec's Java types, or typed on
 * the keyboard through the statically imported type. After each line, await is given the condition
 * that no reply is outstanding or a keyboard is showing. The pending flag is the state shared
 * between send's result callbacks and that check.
 */
package com.braberel.sjd.sjd_plugin.example;

import static cn.veltanix.mobile.key.sdk.api.ShieldTestSupport.*;

import android.app.Activity;

import com.braberel.sjd.sjd_plugin.SjdPlugin;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Flutter's part: registers the plug-in on an Activity, then sends the calls of the file
 * named by -Dcalls, one a line ("method JSON-arguments"), and prints each reply. "type DIGITS" is
 * the user pressing those keys on the keyboard showing at that moment.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * True from a send until its success or notImplemented reply; after the wait, a true value
     * means the call stopped at a keyboard.
     */
    private boolean pending;

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same instance goes to the Registrar and to send, so the calls travel through the
        // messenger the plug-in was given.
        BinaryMessenger messenger = new BinaryMessenger();
        SjdPlugin.registerWith(new PluginRegistry.Registrar() {
            public BinaryMessenger messenger() {
                return messenger;
            }

            public Activity activity() {
                return activity;
            }
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first run of whitespace into at most two parts. For example,
            // "getKeyState {"keyId":"k1"}" gives the method and its JSON text, while a bare
            // "getDeviceId" gives one part and is sent with null arguments.
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("type")) {
                type(parts[1]);
            } else {
                send(messenger, parts[0], parts.length > 1 ? toFlutter(JsonParser.parseString(parts[1])) : null);
            }
            // If pending is still true once this returns, the call is waiting on the user's
            // digits, which a later "type" line supplies.
            await(() -> !pending || keyboard() != null);
            if (pending) {
                System.out.println("  (keyboard showing: type the digits)");
            }
        }
    }

    /**
     * Pending is raised before sending, so a reply delivered synchronously inside send still
     * clears it.
     */
    private void send(BinaryMessenger messenger, String method, Object arguments) {
        pending = true;
        messenger.send("sjd_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                pending = false;
                System.out.println("  " + method + " -> " + result);
            }

            public void notImplemented() {
                pending = false;
                System.out.println("  " + method + " -> notImplemented");
            }
        });
    }

    /** As Flutter's codec gives them: whole numbers as Integer, objects as Map, strings as String. */
    private static Object toFlutter(JsonElement json) {
        // A LinkedHashMap keeps the JSON key order, and each value is converted recursively.
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toFlutter(e.getValue())));
            return map;
        }
        // JSON null, including a null inside an object, becomes a Java null.
        if (json.isJsonNull()) {
            return null;
        }
        // Every number goes through getAsInt, so whole values in int range pass unchanged as
        // Integer.
        if (json.getAsJsonPrimitive().isNumber()) {
            return json.getAsInt();
        }
        // Of the remaining primitives, booleans stay Boolean and everything else becomes its
        // string form.
        return json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean() : json.getAsString();
    }
}
