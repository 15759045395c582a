/*
 * Stand-in for the Flutter host (io.flutter.plugin.common), which no registry here serves: only
 * the members the plug-in calls, plus BinaryMessenger.send, the one way the host (here the
 * example) hands a call to a channel. It does not ship with the library.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * In Flutter this is an interface carrying encoded ByteBuffer messages, not MethodCall objects.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /**
     * Hands the call to the handler of the named channel; with none, the result is notImplemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
