/*
 * Stand-in for the application framework's settings (org.briteria.framework.AppProperties), which no
 * registry serves. The settings are read once from the properties file that the system property
 * "app.properties" names, or else from "app.properties" on the classpath; without either they are
 * empty.
 */
package org.briteria.framework;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class AppProperties {

    public static final String FILE_PROPERTY = "app.properties";

    private static volatile Properties properties;

    private AppProperties() {
    }

    /**
     * The value of the setting, or null when it is not set.
     */
    public static String get(String key) {
        return load().getProperty(key);
    }

    /**
     * The setting as an int; NumberFormatException when it is not set or not a number.
     */
    public static int getAsInt(String key) {
        String value = get(key);
        return Integer.parseInt(value == null ? null : value.trim());
    }

    private static Properties load() {
        Properties loaded = properties;
        if (loaded != null) {
            return loaded;
        }
        loaded = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        try (InputStream in = file != null ? new FileInputStream(file)
            : AppProperties.class.getClassLoader().getResourceAsStream(FILE_PROPERTY)) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + (file != null ? file : FILE_PROPERTY), e);
        }
        properties = loaded;
        return loaded;
    }
}
