/*
 * Reports the OS type, the serial and a JSON summary of the device. It also provides a device key
 * that is created on first request and read back from KeyStorage after that. getHashSalt returns
 * that same key.
 */
package cn.veltanix.mobile.key.config;

import android.content.Context;
import android.os.Build;

import cn.veltanix.mobile.key.sdk.utils.CryptoUtil;
import cn.veltanix.mobile.key.sdk.utils.JsonUtil;
import cn.veltanix.mobile.key.sdk.utils.KeyStorage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the SDK knows of this device. The device key is made once per installation and kept in
 * KeyStorage.
 */
public class DeviceConfig {
    private final KeyStorage storage;

    private DeviceConfig(Context context) {
        storage = KeyStorage.getInstance(context);
    }

    /**
     * Every call builds a new object; only the stored device key is shared between instances.
     */
    public static DeviceConfig getInstance(Context context) {
        return new DeviceConfig(context);
    }

    /**
     * 0 is Android.
     */
    public int getOsType() {
        return 0;
    }

    public String getDeviceSerial() {
        return Build.SERIAL;
    }

    public String getDeviceInfo() {
        // A LinkedHashMap hands the entries to JsonUtil in the order os, model, deviceId.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("os", "Android " + Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("deviceId", CryptoUtil.toDeviceId(getDeviceSerial()));
        return JsonUtil.toJson(info);
    }

    public String getDeviceKey() {
        String key = storage.get("STORE_KEY_DEVICE_KEY");
        // Created lazily: the first call on any instance stores randomString(32), and later calls
        // return it for as long as KeyStorage keeps it.
        if (key == null) {
            key = CryptoUtil.getInstance().randomString(32);
            storage.put("STORE_KEY_DEVICE_KEY", key);
        }
        return key;
    }

    /**
     * The salt of the key password sent with a sign is the device key too, so that kp matches
     * the one sent when the key was made.
     */
    public String getHashSalt() {
        return getDeviceKey();
    }
}
