/*
 * Stand-in for OkGo, the HTTP wrapper the SDK names (no registry serves it): a small replacement
 * handing on to OkHttp, with only the members the SDK calls.
 */
package cn.veltanix.okgo.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import cn.veltanix.okgo.OkGo;
import cn.veltanix.okgo.callback.AbsCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One GET or POST. The common parameters go into the query string, the common headers onto the
 * request.
 */
public class HttpRequest<T> {
    private final String method;
    private final String url;
    private Object tag;
    private RequestBody body;

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public HttpRequest<T> requestBody(RequestBody body) {
        this.body = body;
        return this;
    }

    public void execute(final AbsCallback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        final Handler main = new Handler(Looper.getMainLooper());
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : okGo.commonParams.params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).tag(tag).method(method, body);
        for (Map.Entry<String, String> header : okGo.commonHeaders.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        callback.onBefore();
        okGo.getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> {
                    callback.onError(call, null, e);
                    callback.onAfter();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    T result = callback.convertSuccess(response);
                    main.post(() -> {
                        callback.onSuccess(result, call, response);
                        callback.onAfter();
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        callback.onError(call, response, e);
                        callback.onAfter();
                    });
                } finally {
                    response.close();
                }
            }
        });
    }
}
