/*
 * Hooks for the start, end and failure of crash handling, plus a tag.
 */
package cn.veltanix.sign.android.api.util;

public abstract interface CrashCallback
{
  public abstract void onBegin();

  public abstract void onEnd();

  public abstract void onError();

  public abstract String getTag();
}
