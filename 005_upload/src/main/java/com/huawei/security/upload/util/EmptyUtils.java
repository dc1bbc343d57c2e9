package com.huawei.security.upload.util;

import java.util.Map;

/**
 * Tests for null or empty strings, maps and arrays.
 */
public final class EmptyUtils {

    private EmptyUtils() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * @return true for null or a map without entries
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * @return true for null or an array of length 0
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * @return true when the string holds a character other than white space
     */
    public static boolean hasText(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
