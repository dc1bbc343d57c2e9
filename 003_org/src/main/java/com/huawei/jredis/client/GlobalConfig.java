/*
 * Holds process-wide static settings for authentication: an AuthConfiguration object and an auth
 * file path, each set and read through plain static accessors.
 */
package com.huawei.jredis.client;

import com.huawei.jredis.client.auth.AuthConfiguration;

/**
 * general configuration
 */
public final class GlobalConfig {

    /**
     * The constructor is private so the class serves only as a static holder and is never
     * instantiated.
     */
    private GlobalConfig() {
    }

    private static AuthConfiguration authConfiguration;

    /**
     * auth file
     */
    private static String authFile;

    public static AuthConfiguration getAuthConfiguration() {
        return authConfiguration;
    }

    public static void setAuthConfiguration(AuthConfiguration authConfiguration) {
        GlobalConfig.authConfiguration = authConfiguration;
    }

    public static String getAuthFile() {
        return authFile;
    }

    public static void setAuthFile(String authFile) {
        GlobalConfig.authFile = authFile;
    }
}
