/*
 * Stand-in for the Flutter host (io.flutter.plugin.common), which no registry here serves: only
 * the members the plug-in calls, plus BinaryMessenger.send, the one way the host (here the
 * example) hands a call to a channel. It does not ship with the library.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /**
     * Flutter's Result also has error(code, message, details), which this stub omits.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
