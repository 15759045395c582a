/*
 * Returns string resources bundled with the SDK. Each call reads the value from the given Context;
 * nothing is cached or checked. The single instance holds no state.
 */
package cn.veltanix.mobile.key.sdk.utils;

import android.content.Context;

import cn.veltanix.mobile.key.sdk.R;

/**
 * Reads the settings that ship with the SDK (res/values/config.xml).
 */
public class DeviceInfoProvider {
    private static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    public static DeviceInfoProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The key server's public key, Base64 of its X.509 encoding.
     */
    public String getServerPublicKey(Context context) {
        // The caller must decode this Base64 text before passing it to CryptoUtil.toPublicKey.
        return context.getString(R.string.key_server_pubkey);
    }

    public String getFingerStatus(Context context) {
        return context.getString(R.string.key_finger_status);
    }
}
