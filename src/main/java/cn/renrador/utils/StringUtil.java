/*
 * Holds a null-safe emptiness check and UTF-8 URL encoding and decoding, which the models'
 * decodeString methods use.
 */
package cn.renrador.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StringUtil {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static String getEncodeStr(String str) {
        return URLEncoder.encode(str, StandardCharsets.UTF_8);
    }

    public static String getDecodeStr(String str) {
        // Null stays null; "a+b%26c" decodes to "a b&c", and a malformed % escape makes URLDecoder
        // throw IllegalArgumentException.
        return str == null ? null : URLDecoder.decode(str, StandardCharsets.UTF_8);
    }
}
