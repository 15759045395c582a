/*
 * Null-safe emptiness test; text made only of whitespace counts as non-empty.
 */
package cn.veltanix.mobile.key.sdk.utils;

public class StringUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
