/*
 * Stand-in for the application framework's RPC client failure
 * (org.briteria.framework.business.service.client.RpcClientException), which no registry serves.
 */
package org.briteria.framework.business.service.client;

public class RpcClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RpcClientException(String message) {
        super(message);
    }

    public RpcClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
