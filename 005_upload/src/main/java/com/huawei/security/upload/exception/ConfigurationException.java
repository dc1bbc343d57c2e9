/*
 * Checked exception for failures while reading or parsing the upload configuration, with
 * constructors for a message, a cause or both.
 */
package com.huawei.security.upload.exception;

/**
 * <li>配置解析过程产生的异常
 * <li>The exception thrown when parse configuration file.
 */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 5942304139040699156L;

    public ConfigurationException() {
    }

    public ConfigurationException(String errorMsg) {
        super(errorMsg);
    }

    public ConfigurationException(String errorMsg, Throwable throwable) {
        super(errorMsg, throwable);
    }

    public ConfigurationException(Throwable throwable) {
        super(throwable);
    }
}
