/*
 * Pins TLS to one stored public key. checkServerTrusted compares the leaf certificate's encoded
 * public key with the Base64 value the owning KeySdkClient keeps, ignoring the rest of the chain
 * and any CA.
 */
package cn.veltanix.mobile.key.sdk.api;

import cn.veltanix.mobile.key.sdk.utils.Base64Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts the server whose certificate holds the public key the SDK stored as
 * STORE_KEY_SERVER_PUBKEY, and no other.
 */
class CertTrustManager implements X509TrustManager {
    final KeySdkClient owner;

    CertTrustManager(KeySdkClient client) {
        owner = client;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A missing storage, stored key or chain rejects every server.
        String stored = owner.keyStorage == null ? null : owner.keyStorage.getString("STORE_KEY_SERVER_PUBKEY");
        if (stored == null || chain == null || chain.length == 0
                || !Arrays.equals(Base64Util.decode(stored), chain[0].getPublicKey().getEncoded())) {
            throw new CertificateException("not the key server");
        }
        // The leaf's validity dates are checked only after the key matches, and this throws when
        // the certificate is expired or not yet valid.
        chain[0].checkValidity();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty, since no issuer is trusted here.
        return new X509Certificate[0];
    }
}
