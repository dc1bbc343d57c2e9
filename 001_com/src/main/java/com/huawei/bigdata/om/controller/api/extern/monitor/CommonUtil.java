/*
 * Small helpers of the monitor code.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * First letter upper case, the rest lower case: "GOOD" gives "Good". Null and "" stay as they
     * are.
     */
    public static String convert2FirstUpperCase(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase(Locale.ENGLISH) + str.substring(1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Loads the properties file fileName in directory dir.
     */
    public static Properties loadPropertiesFromFile(String dir, String fileName) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, fileName))) {
            properties.load(in);
        }
        return properties;
    }
}
