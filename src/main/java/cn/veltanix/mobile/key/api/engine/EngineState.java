/*
 * Answers getState from the package manager's fingerprint feature flag on every call, so it
 * reflects the hardware feature rather than any enrolled fingerprint.
 */
package cn.veltanix.mobile.key.api.engine;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device offers a fingerprint reader: 0 when it does, 1 when it does not.
 */
public class EngineState {
    private final Context context;

    public EngineState(Context context) {
        this.context = context;
    }

    public int getState() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ? 0 : 1;
    }
}
