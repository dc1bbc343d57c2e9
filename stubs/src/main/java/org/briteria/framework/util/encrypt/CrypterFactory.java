/*
 * Stand-in for the application framework's crypter factory (org.briteria.framework.util.encrypt.CrypterFactory),
 * which no registry serves. It knows the one algorithm the project asks for, "AES_CBC".
 */
package org.briteria.framework.util.encrypt;

public final class CrypterFactory {

    private CrypterFactory() {
    }

    public static Crypter getCrypter(String algorithm) {
        if (!"AES_CBC".equals(algorithm)) {
            throw new IllegalArgumentException("Unknown crypter: " + algorithm);
        }
        return new Crypter();
    }
}
