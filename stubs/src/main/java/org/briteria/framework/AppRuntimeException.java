/*
 * Stand-in for the application framework's unchecked exception (org.briteria.framework.AppRuntimeException),
 * which no registry serves.
 */
package org.briteria.framework;

public class AppRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AppRuntimeException(String message) {
        super(message);
    }
}
