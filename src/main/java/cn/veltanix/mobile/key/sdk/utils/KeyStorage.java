/*
 * Wraps one private preferences file. Every put is written synchronously with commit, so the value
 * is saved before the call returns.
 */
package cn.veltanix.mobile.key.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values in the app's own SharedPreferences. get/put and getString/putString are the
 * same store; a missing key gives null.
 */
public class KeyStorage {
    private final SharedPreferences preferences;

    private KeyStorage(Context context) {
        // Using the application context keeps an Activity passed in from being held by the
        // preferences.
        preferences = context.getApplicationContext().getSharedPreferences("mokey_storage", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper, but all of them reach the same file, which Android caches
     * per name.
     */
    public static KeyStorage getInstance(Context context) {
        return new KeyStorage(context);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return get(key);
    }

    public void putString(String key, String value) {
        put(key, value);
    }
}
