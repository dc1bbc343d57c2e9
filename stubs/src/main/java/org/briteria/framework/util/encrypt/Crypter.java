/*
 * Stand-in for the application framework's AES-CBC crypter, returned by CrypterFactory.getCrypter("AES_CBC").
 * Texts, keys and results are ISO-8859-1 strings, one character a byte. The key's 16, 24 or 32 characters are
 * the AES key; the result of encrypt is a random 16-byte IV followed by the PKCS#5-padded cipher text.
 */
package org.briteria.framework.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {

    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    public String encrypt(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.ISO_8859_1));
        return new String(iv, StandardCharsets.ISO_8859_1) + new String(encrypted, StandardCharsets.ISO_8859_1);
    }

    public String decrypt(String encrypted, String key) throws GeneralSecurityException {
        byte[] all = encrypted.getBytes(StandardCharsets.ISO_8859_1);
        return new String(cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, IV_LENGTH))
            .doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.ISO_8859_1);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES"),
            new IvParameterSpec(iv));
        return cipher;
    }
}
