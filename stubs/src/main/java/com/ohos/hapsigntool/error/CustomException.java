/*
 * Stand-in for the signing tool's unchecked error (com.ohos.hapsigntool.error.CustomException), which no
 * registry serves. The message names the error kind, then the detail.
 */
package com.ohos.hapsigntool.error;

public class CustomException extends RuntimeException {

    private CustomException(String message) {
        super(message);
    }

    public static void throwException(ERROR error, String message) {
        throw new CustomException(error + ": " + message);
    }
}
