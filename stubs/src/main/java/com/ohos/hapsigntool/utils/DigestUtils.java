/*
 * Stand-in for the signing tool's encoding helper (com.ohos.hapsigntool.utils.DigestUtils), which no registry
 * serves. It turns Base64 of a DER encoding into a certificate or a CRL; bad input is an
 * IllegalArgumentException.
 */
package com.ohos.hapsigntool.utils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class DigestUtils {

    private DigestUtils() {
    }

    public static X509Certificate decodeBase64ToX509Certifate(String encodeString) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(decode(encodeString));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not a certificate: " + e.getMessage(), e);
        }
    }

    public static X509CRL decodeBase64ToX509CRL(String encodeString) {
        try {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(decode(encodeString));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not a CRL: " + e.getMessage(), e);
        }
    }

    private static ByteArrayInputStream decode(String encodeString) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(encodeString));
    }
}
