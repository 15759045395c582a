/*
 * Thin wrappers over java.util.Base64. decode throws IllegalArgumentException for text that is not
 * standard Base64, including text with line breaks.
 */
package cn.veltanix.mobile.key.sdk.utils;

import java.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
