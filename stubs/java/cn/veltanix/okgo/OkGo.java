/*
 * Stand-in for OkGo, the HTTP wrapper the SDK names (no registry serves it): a small replacement
 * handing on to OkHttp, with only the members the SDK calls.
 */
package cn.veltanix.okgo;

import android.app.Application;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cn.veltanix.okgo.cache.CacheMode;
import cn.veltanix.okgo.model.HttpHeaders;
import cn.veltanix.okgo.model.HttpParams;
import cn.veltanix.okgo.request.HttpRequest;
import okhttp3.OkHttpClient;

/**
 * The shared HTTP client settings. init starts them afresh for the application.
 */
public class OkGo {
    private static OkGo instance;
    private OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private OkHttpClient client;
    private CacheMode cacheMode;
    public final HttpHeaders commonHeaders = new HttpHeaders();
    public final HttpParams commonParams = new HttpParams();

    public static void init(Application app) {
        // The Application is ignored and only the settings are restarted, unlike OkGo, which keeps
        // the application context for later requests.
        instance = new OkGo();
    }

    public static OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    public static <T> HttpRequest<T> get(String url) {
        return new HttpRequest<>("GET", url);
    }

    public static <T> HttpRequest<T> post(String url) {
        return new HttpRequest<>("POST", url);
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = builder.build();
        }
        return client;
    }

    private OkGo change() {
        client = null;
        return this;
    }

    public OkGo setConnectTimeout(long millis) {
        builder.connectTimeout(millis, TimeUnit.MILLISECONDS);
        return change();
    }

    public OkGo setReadTimeOut(long millis) {
        builder.readTimeout(millis, TimeUnit.MILLISECONDS);
        return change();
    }

    public OkGo setWriteTimeOut(long millis) {
        builder.writeTimeout(millis, TimeUnit.MILLISECONDS);
        return change();
    }

    public OkGo setRetryCount(int count) {
        // Any count above zero only turns on OkHttp's retry after connection failure, so all such
        // counts act alike, whereas OkGo retries a request up to the given count.
        builder.retryOnConnectionFailure(count > 0);
        return change();
    }

    public OkGo setCacheMode(CacheMode mode) {
        cacheMode = mode;
        return this;
    }

    public OkGo addCommonHeaders(HttpHeaders headers) {
        commonHeaders.headers.putAll(headers.headers);
        return this;
    }

    public OkGo addCommonParams(HttpParams params) {
        commonParams.params.putAll(params.params);
        return this;
    }

    /**
     * Trusts only the servers whose certificates are in these streams.
     */
    public OkGo setCertificates(InputStream... certificates) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int i = 0;
        for (InputStream in : certificates) {
            Certificate cert = factory.generateCertificate(in);
            store.setCertificateEntry("cert" + i++, cert);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        return setCertificates((X509TrustManager) tmf.getTrustManagers()[0]);
    }

    public OkGo setCertificates(X509TrustManager trustManager) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new X509TrustManager[]{trustManager}, null);
        builder.sslSocketFactory(ssl.getSocketFactory(), trustManager);
        return change();
    }
}
