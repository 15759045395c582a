/*
 * All helpers share one static SecureRandom, which randomString and encryptData read without a
 * check, so init must run before either. The other helpers parse the server certificate, hash with
 * SM3, checksum with CRC32 and compress the script. All hex output is lower case.
 */
package cn.veltanix.sign.android.api.sign.digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request's cryptography. The session key is encrypted with the server certificate's RSA
 * key (RSA/ECB/PKCS1Padding). The form is encrypted with the session key by AES/CBC/PKCS5Padding
 * under a random 16-byte IV that is put in front of the ciphertext, so the certificate's holder
 * decrypts SessionKey with RSA, then SignReq (IV first) with that key.
 */
public final class SignCrypto
{
  private static SecureRandom random;

  private SignCrypto()
  {}

  /** Sets up the random source once. */
  public static synchronized void init()
  {
    // A second call keeps the first SecureRandom.
    if (random == null)
      random = new SecureRandom();
  }

  /** Base64 text of n random bytes, so decoding it gives an n-byte key. */
  public static String randomString(int n)
  {
    // For n = 16 the result is 24 characters long and decodes to a 16-byte AES key.
    byte[] b = new byte[n];
    random.nextBytes(b);
    return SignCodec.encode(b);
  }

  public static byte[] encryptWithKey(byte[] data, PublicKey key) throws Exception
  {
    // PKCS#1 v1.5 padding costs 11 bytes, so a 2048-bit key encrypts at most 245 bytes in one
    // call.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher.doFinal(data);
  }

  /** AES/CBC/PKCS5Padding with the key; the result is the IV followed by the ciphertext. */
  public static byte[] encryptData(byte[] data, byte[] key) throws Exception
  {
    byte[] iv = new byte[16];
    // A fresh IV on every call means the same data and key give a different result each time.
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The key must be 16, 24 or 32 bytes long, or init throws.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] enc = cipher.doFinal(data);
    byte[] out = new byte[16 + enc.length];
    System.arraycopy(iv, 0, out, 0, 16);
    System.arraycopy(enc, 0, out, 16, enc.length);
    return out;
  }

  /** CRC32 of the data as 8 lower-case hex digits. */
  public static String crc32(byte[] data)
  {
    CRC32 crc = new CRC32();
    crc.update(data);
    // getValue is a long holding an unsigned 32-bit value, and %08x zero-pads it, so a checksum of
    // 1 prints as 00000001.
    return String.format("%08x", crc.getValue());
  }

  private static X509Certificate toCert(byte[] der) throws Exception
  {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /** The public key of an X.509 certificate (DER bytes). */
  public static PublicKey toPublicKey(byte[] der) throws Exception
  {
    return toCert(der).getPublicKey();
  }

  /** The certificate's SHA-1 thumbprint in lower-case hex. */
  public static String certIdentifier(byte[] der) throws Exception
  {
    // The thumbprint covers the certificate's full DER encoding, not just its key.
    return toHex(MessageDigest.getInstance("SHA-1").digest(toCert(der).getEncoded()));
  }

  /** SM3 of the data in lower-case hex. */
  public static String hash(byte[] data)
  {
    SM3Digest digest = new SM3Digest();
    digest.update(data, 0, data.length);
    byte[] out = new byte[32];
    digest.doFinal(out, 0);
    return toHex(out);
  }

  /** The handwriting script, deflated (zlib format); the caller Base64-encodes the result. */
  public static byte[] encodeScript(byte[] script)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The try block must close the stream before toByteArray runs, because closing finishes the
    // deflater and writes its final bytes.
    try (DeflaterOutputStream out = new DeflaterOutputStream(bos))
    {
      out.write(script);
    }
    catch (java.io.IOException e)
    {
      throw new IllegalStateException(e);
    }
    return bos.toByteArray();
  }

  private static String toHex(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
      sb.append(String.format("%02x", x));
    return sb.toString();
  }
}
