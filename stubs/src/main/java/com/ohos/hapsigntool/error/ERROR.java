/*
 * Stand-in for the signing tool's error kinds (com.ohos.hapsigntool.error.ERROR), which no registry serves;
 * only the kinds that the remote signer plug-in raises.
 */
package com.ohos.hapsigntool.error;

public enum ERROR {
    COMMAND_ERROR,
    COMMAND_PARAM_ERROR
}
