/*
 * Stand-in for OkGo, the HTTP wrapper the SDK names (no registry serves it): a small replacement
 * handing on to OkHttp, with only the members the SDK calls.
 */
package cn.veltanix.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * onBefore runs where the request is started; convertSuccess on OkHttp's thread; onSuccess or
 * onError, then onAfter, on the main thread.
 */
public abstract class AbsCallback<T> {

    /**
     * Unlike OkGo's, onBefore and onAfter here receive no request, result or error.
     */
    public void onBefore() {
    }

    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    public void onError(Call call, Response response, Exception e) {
    }

    public void onAfter() {
    }
}
