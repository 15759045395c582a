package cn.veltanix.sign.android.api.util;

import android.os.Environment;

/**
 * Uncaught-exception handler that turns the throwable and its direct cause into a text trace and
 * logs it with TrustLog under the "TrustSign" tag.
 */
public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  public static final String logPath;
  private static String lastCrashPath;
  private CrashCallback listener;

  static
  {
    new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/Trust/lastCrash.txt");
    // Computed once at class load, so a later change of the external storage root is not picked
    // up.
    logPath = Environment.getExternalStorageDirectory() + "/Trust/log.txt";
  }

  private CrashCallback getListener()
  {
    return this.listener;
  }

  private void setListener(CrashCallback paramCrashCallback)
  {
    this.listener = paramCrashCallback;
  }

  public final void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    // Concatenating with "" means a null message does not throw; it is written as the text "null".
    String str1 = "" + paramThrowable.getMessage();
    StackTraceElement[] arrayOfStackTraceElement1 = paramThrowable.getStackTrace();
    for (StackTraceElement localStackTraceElement1 : arrayOfStackTraceElement1)
    {
      // Each frame ends in a newline but the message does not, so the first "at:" follows the
      // message on the same line.
      str1 = str1 + "at:" + localStackTraceElement1.getClassName() + "." + localStackTraceElement1.getMethodName() + "(" + localStackTraceElement1.getFileName() + ":" + localStackTraceElement1.getLineNumber() + ")\n";
    }
    // Only the direct cause is written and deeper causes are dropped. With no cause, the fixed
    // text below is appended whatever the throwable's type.
    String str2 = str1 + "Caused by:";
    if (paramThrowable.getCause() != null)
    {
      str2 = str2 + paramThrowable.getCause().getMessage() + "\n";
      StackTraceElement[] arrayOfStackTraceElement2 = paramThrowable.getCause().getStackTrace();
      for (StackTraceElement localStackTraceElement2 : arrayOfStackTraceElement2)
      {
        str2 = str2 + "at:" + localStackTraceElement2.getClassName() + "." + localStackTraceElement2.getMethodName() + "(" + localStackTraceElement2.getFileName() + ":" + localStackTraceElement2.getLineNumber() + ")\n";
      }
    }
    else
    {
      str2 += "null pointer exception";
    }
    TrustLog.error("TrustSign", str2);
    if (this.listener != null);
  }
}
