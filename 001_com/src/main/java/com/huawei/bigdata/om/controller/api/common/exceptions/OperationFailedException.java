/*
 * Checked failure of a controller operation.
 */
package com.huawei.bigdata.om.controller.api.common.exceptions;

/**
 * Checked, so callers must catch or declare it; neither constructor takes a cause.
 */
public class OperationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message null.
     */
    public OperationFailedException() {
        super();
    }

    public OperationFailedException(String message) {
        super(message);
    }
}
