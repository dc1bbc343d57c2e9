/*
 * These tests run SecurityHelper.main as a console program: they feed it lines through System.in
 * and read what it prints from System.out. The input gives a root key, a work key, a token and
 * then the number 2, and the output must hold exactly root.password.0 and root.password.1, the JVM
 * options and the environment names. The printed app token must decrypt back to the input with
 * AES/CBC, using a key and IV derived by SHA-256. Keys that main refuses must end it with
 * IllegalArgumentException.
 */
package com.huawei.security.xarmor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SecurityHelperTest {

    /**
     * The real streams are restored in finally, even when main throws; its exceptions then reach
     * the caller, which the refusal test relies on.
     */
    private static String run(String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            SecurityHelper.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * The digest is cut down to size bytes: 32 keeps the whole SHA-256 digest for an AES-256 key,
     * and 16 keeps its first half for the IV.
     */
    private static byte[] sha256(String text, int size) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, size);
    }

    @Test
    public void printsOptionsAndTokenThatDecrypts() throws Exception {
        String output = run("rootKey_123\nworkKey_456\nmy-token\n2\n");

        assertTrue(output.contains("-DxArmor.security.enable=true"));
        assertTrue(output.contains("-DxArmor.security.root.password.0="));
        assertTrue(output.contains("-DxArmor.security.root.password.1="));
        assertTrue(!output.contains("-DxArmor.security.root.password.2="));
        assertTrue(output.contains("-DxArmor.security.work.password.1="));
        assertTrue(output.contains("X_ARMOR_SECURITY_ENABLE -> true"));
        assertTrue(output.contains("X_ARMOR_BACKEND_APP_TOKEN -> "));

        // This takes the text after the appToken option up to the next line break of any kind.
        String line = output.split("-DxArmor.backend.appToken=")[1].split("\\R")[0];
        // the work key is the key, the text after its last ';' (none) the IV
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256("workKey_456", 32), "AES"),
            new IvParameterSpec(sha256("", 16)));
        // The Base64 text, decrypted with the work key, must give back the token typed in,
        // "my-token".
        assertEquals("my-token", new String(cipher.doFinal(Base64.getDecoder().decode(line)), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesShortOrInvalidKeys() throws Exception {
        // The first input shortens the root key to "short", and the second uses hyphens instead of
        // underscores in the work key; each must be refused.
        for (String input : new String[] {"short\nworkKey_456\nt\n\n", "rootKey_123\nwork-key-456\nt\n\n"}) {
            try {
                run(input);
                fail("accepted " + input);
            } catch (IllegalArgumentException e) {
                assertEquals("illegal input", e.getMessage());
            }
        }
    }
}
