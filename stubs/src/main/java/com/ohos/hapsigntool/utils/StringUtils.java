/*
 * Stand-in for the signing tool's string helper (com.ohos.hapsigntool.utils.StringUtils), which no registry
 * serves.
 */
package com.ohos.hapsigntool.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
