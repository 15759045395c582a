/*
 * Acts as an uncaught exception handler that renders the throwable and its direct cause into one
 * text trace and passes it to TrustLog.error under the TrustSign tag. The two static paths point
 * into a Trust folder on external storage.
 */
package cn.veltanix.sign.android.api.util;

import android.os.Environment;

public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  public static final String logPath;
  private static String lastCrashPath;
  private CrashCallback listener;

  static
  {
    lastCrashPath = Environment.getExternalStorageDirectory() + "/Trust/lastCrash.txt";
    logPath = Environment.getExternalStorageDirectory() + "/Trust/log.txt";
  }

  private CrashCallback getListener()
  {
    return this.listener;
  }

  private void setListener(CrashCallback listener)
  {
    this.listener = listener;
  }

  /**
   * Frames are written as "at:Class.method(File:line)" followed by a newline. No newline follows
   * the message, so it runs straight into the first frame, and only one level of cause is
   * rendered.
   */
  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    String trace = "" + throwable.getMessage();
    for (StackTraceElement element : throwable.getStackTrace())
    {
      trace = trace + "at:" + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")\n";
    }
    trace = trace + "Caused by:";
    if (throwable.getCause() != null)
    {
      trace = trace + throwable.getCause().getMessage() + "\n";
      for (StackTraceElement element : throwable.getCause().getStackTrace())
      {
        trace = trace + "at:" + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")\n";
      }
    }
    else
    {
      // With no cause, the fixed text "null pointer exception" follows "Caused by:".
      trace += "null pointer exception";
    }
    TrustLog.error("TrustSign", trace);
  }
}
