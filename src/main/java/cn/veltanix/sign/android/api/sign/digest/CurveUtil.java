/*
 * Each getter parses its hex constant and returns a new 32-byte array, so a caller may change the
 * result without affecting later calls.
 */
package cn.veltanix.sign.android.api.sign.digest;

import java.math.BigInteger;

/**
 * The SM2 recommended curve parameters (GB/T 32918.5-2017) as 32-byte big-endian arrays, and the
 * byte conversions the SM3 user-id hash (Z value) needs.
 */
final class CurveUtil
{
  private static final String A = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC";
  private static final String B = "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93";
  private static final String GX = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";
  private static final String GY = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";

  private CurveUtil()
  {}

  static byte[] getCurveA()
  {
    return bigIntegerToBytes(new BigInteger(A, 16));
  }

  static byte[] getCurveB()
  {
    return bigIntegerToBytes(new BigInteger(B, 16));
  }

  static byte[] getBasePointX()
  {
    return bigIntegerToBytes(new BigInteger(GX, 16));
  }

  static byte[] getBasePointY()
  {
    return bigIntegerToBytes(new BigInteger(GY, 16));
  }

  /**
   * The unsigned value in exactly 32 bytes, left-padded with zeros (a leading sign byte is dropped).
   */
  static byte[] bigIntegerToBytes(BigInteger n)
  {
    // toByteArray gives minimal two's-complement bytes: 0xFF becomes {0x00, 0xFF}, and a 256-bit
    // value with its top bit set takes 33 bytes.
    byte[] b = n.toByteArray();
    byte[] out = new byte[32];
    int len = Math.min(b.length, 32);
    // Copies the last len bytes to the right end. {0x00, 0xFF} lands in out[30..31], a 33-byte
    // input loses its leading byte, and anything longer keeps only its low 32 bytes.
    System.arraycopy(b, b.length - len, out, 32 - len, len);
    return out;
  }

  /**
   * Little-endian: out[0] is the lowest byte, so out[1], out[0] is the low 16 bits big-endian.
   */
  static byte[] intToBytes(int n)
  {
    return new byte[] { (byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24) };
  }
}
