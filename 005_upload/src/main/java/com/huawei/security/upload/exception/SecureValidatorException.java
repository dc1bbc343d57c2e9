package com.huawei.security.upload.exception;

import org.apache.commons.fileupload.FileUploadException;

/**
 * <li>用来兼容原生apache commons fileupload的异常处理，目前全部使用委托的apache commons的FileUploadException。
 * <li>Used to compatible with origin FileUploadException.
 */
public class SecureValidatorException extends FileUploadException {

    /**
     * 序列号.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new <code>SecureValidatorException</code> with the given detail message.
     * @param msg the detail message
     */
    public SecureValidatorException(String msg) {
        // Being a FileUploadException, this reaches the filter's AccessDeniedHandler like any
        // parse failure.
        super(msg);
    }

    /**
     * Creates a new <code>SecureValidatorException</code> with the given detail message
     * and root cause.
     * @param msg the detail message
     * @param cause the root cause
     */
    public SecureValidatorException(String msg, Throwable cause) {
        // Keeps the root cause for logs while the handler sees only the message.
        super(msg, cause);
    }
}
