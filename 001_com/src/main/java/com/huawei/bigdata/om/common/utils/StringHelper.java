/*
 * String helpers for text that goes into logs.
 */
package com.huawei.bigdata.om.common.utils;

import java.util.regex.Pattern;

public final class StringHelper {
    private static final Pattern BLANK = Pattern.compile("\\s");

    private StringHelper() {
    }

    /**
     * Removes every whitespace character, line breaks and tabs included, so a value cannot start a
     * forged log line: "a b\nc" gives "abc". Null stays null.
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return null;
        }
        return BLANK.matcher(str).replaceAll("");
    }
}
