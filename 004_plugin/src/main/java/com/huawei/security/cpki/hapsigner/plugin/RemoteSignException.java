/*
 * A signing server answered with a status other than 200. The message is the server's error body
 * (or a note that it sent none) and the response code is its HTTP status, which RemoteSigner reads
 * to decide whether to retry.
 */
package com.huawei.security.cpki.hapsigner.plugin;

/**
 * RemoteSignException
 */
class RemoteSignException extends Exception {
    private final int responseCode;

    /**
     * RemoteSignException
     *
     * @param msg      error body of the server's reply
     * @param httpCode HTTP status of the server's reply
     */
    RemoteSignException(String msg, int httpCode) {
        super(msg);
        this.responseCode = httpCode;
    }

    /**
     * getResponseCode
     *
     * @return HTTP status of the server's reply
     */
    public int getResponseCode() {
        return responseCode;
    }
}
