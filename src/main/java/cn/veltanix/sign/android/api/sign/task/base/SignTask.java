/*
 * Subclasses report through the protected callback when the user finishes, so the callback must be
 * set before that moment, not before start.
 */
package cn.veltanix.sign.android.api.sign.task.base;

import cn.veltanix.sign.android.api.sign.SignCallback;

/**
 * A way of taking a user's signature. start shows it; the callback, set after start, gets the
 * signature or the cancel.
 */
public abstract class SignTask
{
    protected SignCallback callback;

    public abstract void start();

    public void setCallback(SignCallback callback)
    {
        this.callback = callback;
    }
}
