/*
 * Checks SM3Digest both through SignCrypto.hash, which gives lowercase hex, and directly with
 * input split into uneven pieces.
 */
package cn.veltanix.sign.android.api.sign.digest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SM3DigestTest
{
    @Test
    public void standardVectorsThroughSignCryptoHash()
    {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                SignCrypto.hash("abc".getBytes()));
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                SignCrypto.hash("abcd".repeat(16).getBytes()));
    }

    @Test
    public void splitInputGivesTheSameDigest()
    {
        // The bytes are i*7 truncated to a byte, so index 40 holds 280, which becomes 24.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        SM3Digest digest = new SM3Digest();
        // The pieces are 1, 63, 64, 1, 71 and 100 bytes; they end on and cross the 64-byte block
        // boundaries at 64 and 128.
        int[] cuts = { 0, 1, 64, 128, 129, 200, 300 };
        for (int i = 1; i < cuts.length; i++)
            digest.update(data, cuts[i - 1], cuts[i] - cuts[i - 1]);
        byte[] out = new byte[40];
        // The 32-byte digest is written from offset 8, so only out[8..40) is compared.
        digest.doFinal(out, 8);
        StringBuilder hex = new StringBuilder();
        for (byte b : Arrays.copyOfRange(out, 8, 40))
            hex.append(String.format("%02x", b));
        assertEquals(SignCrypto.hash(data), hex.toString());
    }
}
