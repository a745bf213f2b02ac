package com.bellemex.wisper.utils;

/**
 * Stand-in for the RPC library's escaping: a string as the body of a quoted JavaScript string
 * literal (backslash, quotes, slash and line breaks escaped; other control and non-ASCII
 * characters as \\uXXXX).
 */
public class StringEscapeUtils {

    public static String escapeJavaScript(String string) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '/') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
