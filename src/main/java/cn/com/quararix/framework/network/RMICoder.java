/*
 * Rewrites RMI request and response text character by character through one fixed substitution
 * table: encodeRequest URL-encodes the three request parts and joins them with '+', then passes
 * the whole string through encode, and decodeResponse applies the same table to a reply.
 */
package cn.com.quararix.framework.network;

import java.io.IOException;
import java.net.URLEncoder;

public class RMICoder {
    /**
     * Indexed by character code; a zero entry leaves that character unchanged, as does any
     * character whose code is at or beyond the table's length.
     */
    private static byte[] encodeArray = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 0, 47, 0,
            110, 65, 69, 115, 43, 0, 102, 113, 0, 55, 49, 117, 78, 75, 74, 77, 57, 39,
            109, 0, 0, 0, 0, 0, 0, 0, 79, 86, 116, 84, 97, 120, 72, 114, 99, 118, 108, 56, 70, 51,
            111, 76, 89, 106, 87, 42, 122, 90, 33, 66, 41, 85, 0, 0, 0, 0, 121, 0, 40, 126, 105,
            104, 112, 95, 45, 73, 82, 46, 71, 83, 100, 54, 119, 53, 48, 52, 68, 107, 81, 103, 98,
            67, 50, 88, 0, 0, 0, 101, 0};

    public static String decodeResponse(String response) {
        char[] chars = response.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each in-range character is replaced by its table entry unless that entry is zero or
            // the character is '%'.
            if (chars[i] < encodeArray.length) {
                char ch = (char) encodeArray[chars[i]];
                if (ch != '\0')
                    if (chars[i] != '%')
                        chars[i] = ch;
            }
        }
        return new String(chars);
    }

    public static char[] encode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < encodeArray.length) {
                // Besides '%', encode also keeps '/' unchanged, so encode and decodeResponse do
                // not treat exactly the same characters.
                if (chars[i] != '%')
                    if (chars[i] != '/') {
                        char ch = (char) encodeArray[chars[i]];
                        if (ch != '\0') {
                            chars[i] = ch;
                        }
                    }
            }
        }
        return chars;
    }

    public static String encodeRequest(String className, String methodName, String params) throws IOException {
        // Each part is URL-encoded as UTF-8 before joining, so the encoded string holds only ASCII
        // characters that the table can index.
        String request = URLEncoder.encode(className, "UTF-8") + "+"
                + URLEncoder.encode(methodName, "UTF-8") + "+"
                + URLEncoder.encode(params, "UTF-8");
        return String.valueOf(encode(request));
    }

}
