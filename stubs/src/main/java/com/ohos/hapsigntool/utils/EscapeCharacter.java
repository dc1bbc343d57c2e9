/*
 * Stand-in for the signing tool's escape helper (com.ohos.hapsigntool.utils.EscapeCharacter), which no
 * registry serves. A backslash followed by a character stands for that character; a trailing backslash stays.
 */
package com.ohos.hapsigntool.utils;

public final class EscapeCharacter {

    private EscapeCharacter() {
    }

    public static String unescape(String str) {
        StringBuilder result = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\' && i + 1 < str.length()) {
                c = str.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }
}
