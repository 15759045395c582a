/*
 * Stand-in for the Flutter host (io.flutter.plugin.common), which no registry here serves: only
 * the members the plug-in calls, plus BinaryMessenger.send, the one way the host (here the
 * example) hands a call to a channel. It does not ship with the library.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument when the arguments are a map, else null.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null here; Flutter also reads JSONObject and otherwise throws.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
