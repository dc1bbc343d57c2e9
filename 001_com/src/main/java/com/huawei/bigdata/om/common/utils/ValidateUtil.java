/*
 * Parameter checks shared by the manager's code: null and empty tests, a strict date-format test, an
 * IP literal test and a port range test.
 */
package com.huawei.bigdata.om.common.utils;

import com.google.common.net.InetAddresses;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

public final class ValidateUtil {
    private static final int MAX_PORT = 65535;

    private ValidateUtil() {
    }

    /**
     * True when the array itself or any of its elements is null.
     */
    public static boolean isNull(Object... objects) {
        if (objects == null) {
            return true;
        }
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the array is null or empty, or any of its strings is null or "".
     */
    public static boolean isEmpty(String[] strings) {
        if (strings == null || strings.length == 0) {
            return true;
        }
        for (String string : strings) {
            if (StringUtils.isEmpty(string)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the whole value parses under the format, without lenient rolling: "HH:mm" takes
     * "01:00" but not "25:00" or "1:00x".
     */
    public static boolean isValidDate(String format, String value) {
        if (isNull(format, value)) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return dateFormat.parse(value, position) != null && position.getIndex() == value.length();
    }

    /**
     * Throws IllegalArgumentException when any parameter is null.
     */
    public static void checkNull(Object... objects) {
        if (isNull(objects)) {
            throw new IllegalArgumentException("Parameter is null.");
        }
    }

    /**
     * True for an IPv4 or IPv6 literal; host names are refused and nothing is resolved.
     */
    public static boolean checkIp(String ip) {
        return ip != null && InetAddresses.isInetAddress(ip);
    }

    public static boolean checkInetPort(int port) {
        return port > 0 && port <= MAX_PORT;
    }
}
