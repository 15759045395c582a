/*
 * Small byte helpers. One does deterministic AES encryption with a key taken from the secret's
 * hash through CryptoUtil.aesKey. One joins two arrays, and one wraps certificate text as a stream
 * for CryptoUtil.checkCertificate.
 */
package cn.veltanix.mobile.key.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

public class AesUtil {

    /**
     * AES-ECB under the first 16 bytes of SHA-256(secret): the same input always gives the same
     * output, so the server can recompute it. Null on failure.
     */
    public static byte[] encrypt(byte[] data, byte[] secret) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // It uses the same key derivation as CryptoUtil.encrypt, but no IV, so equal blocks of
            // input give equal blocks of output.
            cipher.init(Cipher.ENCRYPT_MODE, CryptoUtil.aesKey(secret));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] combine(byte[] first, byte[] second) {
        // The result length is the sum of both lengths, with the first array first; for example, 3
        // and 5 bytes give 8. A null argument throws.
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /**
     * The configured certificate text (PEM or Base64 DER) as a stream.
     */
    public static InputStream openStream(String cert) {
        // ByteArrayInputStream supports mark and reset, so checkCertificate can rewind this stream
        // after parsing it.
        return new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8));
    }
}
