/*
 * Writes a bitmap to an in-memory byte array as PNG. PNG is lossless, so the quality value 100 has
 * no effect.
 */
package cn.veltanix.mobile.key.sdk.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapBytesUtil {

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
