/*
 * File helpers: canonical paths, the plain files of a directory and properties files read as UTF-8.
 */
package com.huawei.bigdata.om.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtil {
    private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

    private FileUtil() {
    }

    /**
     * The canonical path, or the absolute path when the file system cannot resolve it; null for a
     * null file.
     */
    public static String getCanonicalPath(File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            LOG.warn("Failed to get canonical path of {}.", file.getAbsolutePath(), e);
            return file.getAbsolutePath();
        }
    }

    /**
     * The plain files directly in the directory, or null when it is no directory or cannot be read.
     */
    public static File[] getAllFilesInDir(String dirPath) {
        if (dirPath == null) {
            return null;
        }
        return new File(dirPath).listFiles(File::isFile);
    }

    /**
     * Loads the properties file, or returns null when it cannot be read.
     */
    public static Properties loadProperties(String filePath) {
        if (filePath == null) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IOException | IllegalArgumentException e) {
            LOG.error("Failed to load properties from {}.", filePath, e);
            return null;
        }
    }
}
