/*
 * Thin wrappers over android.util.Log, plus write, which reads the file path from
 * CrashHandler.logPath on every call.
 */
package cn.veltanix.sign.android.api.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The library's log lines, and the log file named by CrashHandler.logPath.
 */
public final class TrustLog
{
    private TrustLog()
    {
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    /**
     * Writes text to the log file, after what it holds when append is true; parent folders are
     * made. A failure is only logged.
     */
    public static void write(String text, boolean append)
    {
        File file = new File(CrashHandler.logPath);
        // The mkdirs result is ignored. If the folder cannot be made, the FileWriter throws and
        // the catch below logs a warning, so callers never see an exception.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, append))
        {
            writer.write(text);
        }
        catch (IOException e)
        {
            Log.w("TrustSign", "log file not written: " + e.getMessage());
        }
    }
}
