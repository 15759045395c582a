/*
 * Works on byte arrays only. compress takes a 32-byte state and a 64-byte block and returns a new
 * state, leaving both inputs unchanged. pad turns the unprocessed tail into one or two final
 * blocks. An SM3 digest built on it starts from IV, compresses each full block, then compresses
 * each 64-byte slice of pad's output.
 */
package cn.veltanix.sign.android.api.sign.digest;

import java.math.BigInteger;

/**
 * The SM3 compression function, initial value and padding (GB/T 32905-2016).
 */
final class Sm3Core
{
  // The top bit of the IV is clear, so toByteArray gives exactly 32 bytes.
  static final byte[] IV = new BigInteger(
      "7380166f4914b2b9172442d7da8a0600a96f30bc163138aae38dee4db0fb0e4e", 16).toByteArray();

  private Sm3Core()
  {}

  private static int getInt(byte[] b, int off)
  {
    // A big-endian read of four bytes; the masks stop sign extension.
    return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
  }

  private static int p0(int x)
  {
    return x ^ Integer.rotateLeft(x, 9) ^ Integer.rotateLeft(x, 17);
  }

  private static int p1(int x)
  {
    return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
  }

  /**
   * Compresses one 64-byte block into the 32-byte state V and returns V(i+1) as a new array.
   */
  static byte[] compress(byte[] state, byte[] block)
  {
    int[] w = new int[68];
    for (int j = 0; j < 16; j++)
      w[j] = getInt(block, j * 4);
    // Expands 16 message words to 68. The 64 extra words W' are never stored; each round forms one
    // as w[j] ^ w[j + 4].
    for (int j = 16; j < 68; j++)
      w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15)) ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
    int[] v = new int[8];
    for (int i = 0; i < 8; i++)
      v[i] = getInt(state, i * 4);
    int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
    for (int j = 0; j < 64; j++)
    {
      int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
      int a12 = Integer.rotateLeft(a, 12);
      // Integer.rotateLeft uses only the low five bits of the distance, so for j of 32 and above,
      // j % 32 gives the same rotation.
      int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(t, j % 32), 7);
      int ss2 = ss1 ^ a12;
      int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
      int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
      int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
      int tt2 = gg + h + ss1 + w[j];
      d = c;
      c = Integer.rotateLeft(b, 9);
      b = a;
      a = tt1;
      h = g;
      g = Integer.rotateLeft(f, 19);
      f = e;
      e = p0(tt2);
    }
    int[] r = { a, b, c, d, e, f, g, h };
    byte[] out = new byte[32];
    for (int i = 0; i < 8; i++)
    {
      // The new state is the round result XORed with the old state, written big-endian.
      int x = r[i] ^ v[i];
      out[i * 4] = (byte) (x >>> 24);
      out[i * 4 + 1] = (byte) (x >>> 16);
      out[i * 4 + 2] = (byte) (x >>> 8);
      out[i * 4 + 3] = (byte) x;
    }
    return out;
  }

  /**
   * The final block(s): the leftover bytes, 0x80, zeros, then the message length in bits
   * (blockCount whole blocks plus the leftover) as a 64-bit big-endian number.
   */
  static byte[] pad(byte[] leftover, int blockCount)
  {
    // Makes room for the tail, the 0x80 byte and the 8-byte length, rounded up to 64. A 55-byte
    // tail gives (55 + 72) / 64 * 64 = 64, one block; a 56-byte tail gives 128, two blocks.
    int n = (leftover.length + 9 + 63) / 64 * 64;
    byte[] out = new byte[n];
    System.arraycopy(leftover, 0, out, 0, leftover.length);
    out[leftover.length] = (byte) 0x80;
    // Two full blocks and a 3-byte tail give (2 * 64 + 3) * 8 = 1048 bits. The long cast keeps
    // large block counts from overflowing an int.
    long bits = ((long) blockCount * 64 + leftover.length) * 8;
    for (int i = 0; i < 8; i++)
      out[n - 1 - i] = (byte) (bits >>> (8 * i));
    return out;
  }
}
