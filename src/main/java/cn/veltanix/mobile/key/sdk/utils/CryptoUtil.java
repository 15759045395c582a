/*
 * Groups the SDK's hashing, random-string, symmetric-encryption and EC-signature helpers behind
 * one shared instance that owns a SecureRandom. Hashes, device ids, and the AES keys used here and
 * in AesUtil all come from sha256, so changing it changes every derived value. encrypt and decrypt
 * are a pair: decrypt expects exactly the IV-prefixed layout that encrypt produces. The static
 * helpers hold no state, so only the random-based methods use the shared instance's fields.
 */
package cn.veltanix.mobile.key.sdk.utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes are SHA-256 in lower-case hex. Keys are EC (P-256) in X.509 form and signatures
 * SHA256withECDSA. encrypt/decrypt use AES-GCM under the first 16 bytes of SHA-256(password), with
 * the 12-byte IV in front of the cipher text.
 */
public class CryptoUtil {
    private static final CryptoUtil INSTANCE = new CryptoUtil();
    /**
     * 62 symbols; randomString picks each character independently and uniformly from them.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();

    public static CryptoUtil getInstance() {
        return INSTANCE;
    }

    public String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Encoding as UTF-8 makes the same text hash the same way on every device, whatever its
     * default charset.
     */
    public String hash(String text) {
        return toHex(sha256(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The device id is the first 32 hex characters of the serial's hash.
     */
    public static String toDeviceId(String serial) {
        // A SHA-256 hex string has 64 characters, so the id is its first half and is always 32
        // characters long.
        return INSTANCE.hash(serial).substring(0, 32);
    }

    public byte[] encrypt(byte[] data, byte[] password) throws Exception {
        // A fresh random IV for each call means encrypting the same data twice gives different
        // output.
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits, and doFinal appends it to the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(password), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(data);
        // Layout: the 12-byte IV, then the cipher text and tag. For example, 5 bytes of data give
        // 12 + 5 + 16 = 33 bytes.
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    /**
     * Returns null when the data was not encrypted under this password.
     */
    public byte[] decrypt(byte[] data, byte[] password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes; the rest is cipher text plus tag. A wrong
            // key or any altered byte fails the tag check.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(password), new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            // Every failure becomes null, including input shorter than 12 bytes, so callers must
            // check for null.
            return null;
        }
    }

    /**
     * A bad key encoding throws, but a well-formed signature that does not match returns false.
     */
    public boolean verify(byte[] publicKey, byte[] data, byte[] sign) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(toPublicKey(publicKey));
        signature.update(data);
        return signature.verify(sign);
    }

    public PublicKey toPublicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Accepts an X.509 certificate that is valid now. The stream is reset afterwards when it
     * supports it, so the same stream can then be installed.
     */
    public boolean checkCertificate(InputStream is) {
        try {
            // The limit lets reset rewind over the whole certificate, whatever its size.
            is.mark(Integer.MAX_VALUE);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
            // Only the validity dates are checked, against the current clock.
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // This runs on both outcomes. A stream without mark support throws here, and that
                // error is only logged.
                is.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static SecretKeySpec aesKey(byte[] password) {
        // AES-128: the key is the first 16 of the digest's 32 bytes.
        return new SecretKeySpec(Arrays.copyOf(sha256(password), 16), "AES");
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            // SHA-256 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two lower-case digits, keeping a leading zero; for example, 0x0a
            // gives 0a, and a 32-byte digest gives 64 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
