/*
 * Gson target for the data object of the server's JSON reply: the signature in URL-safe Base64,
 * the certificate chain and the CRL, each certificate and the CRL in Base64 of its DER encoding.
 */
package com.huawei.security.cpki.hapsigner.plugin;

/**
 * SignatureData
 */
class SignatureData {
    private String signedData;

    private String[] certchain;

    private String crl;

    /**
     * getSignedData
     *
     * @return signature in URL-safe Base64
     */
    public String getSignedData() {
        return signedData;
    }

    /**
     * getCertchain
     *
     * @return certificate chain, each entry in Base64
     */
    public String[] getCertchain() {
        return certchain;
    }

    /**
     * getCrl
     *
     * @return CRL in Base64, or null
     */
    public String getCrl() {
        return crl;
    }
}
