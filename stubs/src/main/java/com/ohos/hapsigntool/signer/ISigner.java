/*
 * Stand-in for the signing tool's signer contract (com.ohos.hapsigntool.signer.ISigner), which no registry
 * serves. A signer plug-in implements it; the tool asks it for a signature, then for the certificates and CRLs
 * that go with it.
 */
package com.ohos.hapsigntool.signer;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public interface ISigner {

    byte[] getSignature(byte[] data, String signAlg, AlgorithmParameterSpec parameterSpec);

    List<X509CRL> getCrls();

    List<X509Certificate> getCertificates();
}
