/*
 * Every Base64 text made through encode is free of line breaks. decodeBytes does the same decoding
 * on text already held as bytes.
 */
package cn.veltanix.sign.android.api.sign.digest;

import android.util.Base64;

/**
 * Base64: encode gives no-wrap text; decoding skips line breaks.
 */
public final class SignCodec
{
  private SignCodec()
  {}

  public static String encode(byte[] data)
  {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  public static byte[] decode(String text)
  {
    return Base64.decode(text, Base64.DEFAULT);
  }

  public static byte[] decodeBytes(byte[] text)
  {
    return Base64.decode(text, Base64.DEFAULT);
  }
}
