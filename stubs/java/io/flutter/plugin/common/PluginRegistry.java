/*
 * Stand-in for the Flutter host (io.flutter.plugin.common), which no registry here serves: only
 * the members the plug-in calls, plus BinaryMessenger.send, the one way the host (here the
 * example) hands a call to a channel. It does not ship with the library.
 */
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {

    /**
     * Flutter's Registrar also offers context() and textures().
     */
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();
    }
}
