/*
 * Thrown when a version string does not match its version pattern.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

public class VersionFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VersionFormatException(String message) {
        super(message);
    }
}
