/*
 * Stand-in for the signing tool, the host of signer plug-ins, which no registry serves; it does the host's part
 * and no more. It reads signer.properties from the plug-in's jar on the classpath, creates the ISigner class
 * named by its "signer" entry with the option map, asks it for a SHA256withRSA signature of a file's bytes and
 * then for its certificates and CRLs, and prints them: the signature in Base64, the rest as PEM.
 * Start: SignTool <file> [name=value ...], the options being the plug-in's, e.g. onlineAuthMode=account
 * signServer=http://127.0.0.1:PORT/sign username=... userPwd=... keyAlias=...
 */
package com.ohos.hapsigntool.standin;

import com.ohos.hapsigntool.error.CustomException;
import com.ohos.hapsigntool.signer.ISigner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class SignTool {

    private static final String SIGN_ALG = "SHA256withRSA";

    private SignTool() {
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException, CertificateEncodingException, CRLException {
        Map<String, Object> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int at = args[i].indexOf('=');
            if (at > 0) {
                options.put(args[i].substring(0, at), args[i].substring(at + 1));
            }
        }
        if (args.length == 0 || options.size() != args.length - 1) {
            System.err.println("usage: SignTool <file> [name=value ...]");
            System.exit(2);
        }
        ISigner signer = loadSigner(options);
        byte[] signature;
        try {
            signature = signer.getSignature(Files.readAllBytes(Paths.get(args[0])), SIGN_ALG, null);
        } catch (CustomException e) {
            System.err.println("signing failed: " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("signature (" + SIGN_ALG + "): " + Base64.getEncoder().encodeToString(signature));
        List<X509Certificate> certificates = signer.getCertificates();
        System.out.println("certificates: " + (certificates == null ? 0 : certificates.size()));
        for (X509Certificate certificate : certificates == null ? Collections.<X509Certificate>emptyList() : certificates) {
            System.out.println("subject: " + certificate.getSubjectX500Principal().getName());
            System.out.println(pem("CERTIFICATE", certificate.getEncoded()));
        }
        List<X509CRL> crls = signer.getCrls();
        System.out.println("CRLs: " + (crls == null ? 0 : crls.size()));
        for (X509CRL crl : crls == null ? Collections.<X509CRL>emptyList() : crls) {
            System.out.println("issuer: " + crl.getIssuerX500Principal().getName());
            System.out.println(pem("X509 CRL", crl.getEncoded()));
        }
    }

    /**
     * Creates the signer that signer.properties on the classpath names, handing it the options.
     */
    public static ISigner loadSigner(Map<String, Object> options) throws IOException, ReflectiveOperationException {
        ClassLoader loader = SignTool.class.getClassLoader();
        Properties properties = new Properties();
        try (InputStream input = loader.getResourceAsStream("signer.properties")) {
            if (input == null) {
                throw new FileNotFoundException("no signer.properties on the classpath");
            }
            properties.load(input);
        }
        Class<?> signerClass = Class.forName(properties.getProperty("signer"), true, loader);
        return (ISigner) signerClass.getConstructor(Map.class).newInstance(options);
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
            + "\n-----END " + type + "-----";
    }
}
