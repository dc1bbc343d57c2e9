/*
 * Gson target for the server's JSON reply; its data object carries the signed data, certificate
 * chain and CRL.
 */
package com.huawei.security.cpki.hapsigner.plugin;

/**
 * ResponseDataFromServer
 */
class ResponseDataFromServer {
    private SignatureData data;

    /**
     * getData
     *
     * @return SignatureData
     */
    public SignatureData getData() {
        return data;
    }

    /**
     * setData
     *
     * @param data signatureData
     */
    public void setData(SignatureData data) {
        this.data = data;
    }
}
