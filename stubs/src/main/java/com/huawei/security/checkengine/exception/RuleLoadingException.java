/*
 * Stand-in for the file-content check engine's exception (com.huawei.security.checkengine.exception
 * .RuleLoadingException), which no registry serves: the check rules could not be built from the settings, or
 * there are none for the file type.
 */
package com.huawei.security.checkengine.exception;

public class RuleLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public RuleLoadingException(String message) {
        super(message);
    }

    public RuleLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
