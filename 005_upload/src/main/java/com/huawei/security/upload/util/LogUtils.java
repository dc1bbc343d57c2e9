package com.huawei.security.upload.util;

/**
 * Makes values safe to put in a log line.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * Replaces each control character, such as CR or LF, with '_', so a value can't forge log lines.
     * @param value the value to log, may be null
     * @return the cleaned value, or null for null
     */
    public static String cleanLog(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder cleaned = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            cleaned.append(Character.isISOControl(ch) ? '_' : ch);
        }
        return cleaned.toString();
    }
}
