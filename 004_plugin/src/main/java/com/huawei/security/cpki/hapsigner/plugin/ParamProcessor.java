/*
 * Strategy contract for an auth mode. RemoteSigner calls check once during initialisation, then
 * calls processSignParams for each signature to turn the user parameters into the map it posts as
 * JSON to the signing server.
 */
package com.huawei.security.cpki.hapsigner.plugin;

import com.ohos.hapsigntool.error.CustomException;

import java.util.Map;

public interface ParamProcessor {

    /**
     * Checks the parameters
     * @param params input parameters
     * @throws CustomException CustomException
     */
    void check(Map<String, Object> params) throws CustomException;

    /**
     * Process parameters before request.
     *
     * @param data       unsigned data
     * @param signAlg    sign algorithm
     * @param params     input parameters
     * @return parameters for signing
     * @throws CustomException CustomException
     */
    Map<String, Object> processSignParams(byte[] data, String signAlg, Map<String, Object> params) throws CustomException;
}
