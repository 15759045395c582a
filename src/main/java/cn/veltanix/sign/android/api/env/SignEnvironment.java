/*
 * Keeps one shared environment per process. getInstance creates it on the first call and rebinds
 * it to the newest context on every call, so an earlier context is replaced rather than kept.
 * prepare must run before getMissingPermissions or scale, because both read only what prepare
 * stored.
 */
package cn.veltanix.sign.android.api.env;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * What the library reads from the app: the permissions it lacks and the screen density that turns
 * sign board pixels into the points (1/72 inch) of the sign rules.
 */
public class SignEnvironment
{
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static SignEnvironment instance;
    private Context context;
    /**
     * prepare fills this list. The field itself is handed to callers, so a later prepare or
     * release empties the list they hold.
     */
    private final ArrayList<String> missingPermissions = new ArrayList<String>();
    private int densityDpi;

    private SignEnvironment()
    {
    }

    /** The one environment, now on this context. */
    public static synchronized SignEnvironment getInstance(Context context)
    {
        if (instance == null)
            instance = new SignEnvironment();
        instance.setContext(context);
        return instance;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /** Reads the permissions the app has not been granted and the screen density. */
    public void prepare()
    {
        missingPermissions.clear();
        for (String permission : PERMISSIONS)
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(permission);
        // scale divides by this value, and it stays 0 until prepare runs; release does not reset
        // it.
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public ArrayList<String> getMissingPermissions()
    {
        return missingPermissions;
    }

    /** Pixels on this screen to points: px * 72 / dpi. */
    public float scale(float px)
    {
        // At 480 dpi, 240 px gives 240 * 72 / 480 = 36 points.
        return px * 72f / densityDpi;
    }

    /** Drops what prepare read. */
    public void release()
    {
        missingPermissions.clear();
    }
}
