/*
 * Command-line tool that reads a root key, a work key, a plain token and a part count from
 * standard input, then prints matching JVM options and environment variables. The root key is cut
 * into up to four pieces, each ending in ';', and their concatenation becomes an AES key. The work
 * key is encrypted under that root key and cut into pieces the same way, and the token is
 * encrypted under the raw work key. NSec derives each AES key and IV from a key string by SHA-256
 * hashing, while echoResult prints everything twice: once as -D options and once as environment
 * keys built by jvmOptsToEnv and propertyToEnvironKey.
 */
package com.huawei.security.xarmor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * 秘钥生成工具
 *
 */
public class SecurityHelper {

    /**
     * Cipher transformation and key size in bytes, separated by ';'.
     */
    private static final String AES_CBC_PKCS_5_PADDING_32 = "AES/CBC/PKCS5Padding;32";

    /**
     * 校验正则 以;结尾
     */
    private static final Pattern VALIDATE_PATTERN = Pattern.compile("^[a-zA-Z\\d_]+;$");

    /**
     * Matches each character that is not a letter or digit, so it can be replaced with '_' when a
     * property name becomes an environment key.
     */
    private static final Pattern NOT_LETTER_OR_NUMBER_PATTERN = Pattern.compile("[^a-zA-Z0-9]");

    private static final String X_ARMOR_SECURITY_ENABLE = "xArmor.security.enable";

    /**
     * Followed by the piece index, '=' and the piece, e.g. xArmor.security.root.password.0=abc;
     */
    private static final String X_ARMOR_SECURITY_ROOT_PASSWORD = "xArmor.security.root.password.";

    private static final String X_ARMOR_SECURITY_WORK_PASSWORD = "xArmor.security.work.password.";

    /**
     * Holds one AES key and IV derived from a key string; both are fixed at construction, and each
     * encrypt or decrypt call creates a fresh Cipher from them.
     */
    private static class NSec {

        private final int keySize;

        private final String algorithm;

        private final SecretKeySpec secretKeySpec;

        private final IvParameterSpec ivParameterSpec;

        private NSec(String algorithmConfig, String key) throws Exception {
            // Parses "AES/CBC/PKCS5Padding;32" into transformation "AES/CBC/PKCS5Padding" and key
            // size 32; without a second ';' field the size defaults to 32.
            this(algorithmConfig.split(";")[0], algorithmConfig.split(";").length >= 2
                ? Integer.parseInt(algorithmConfig.split(";")[1]) : 32, key);
        }

        private NSec(String algorithm, int keySize, String key) throws Exception {
            this.algorithm = algorithm;
            this.keySize = keySize;
            this.secretKeySpec = keyToSpec(key);
            this.ivParameterSpec = keyToIvParameterSpec(key);
        }

        private SecretKeySpec keyToSpec(String key) throws Exception {
            // Key material is everything before the last ';', so the key string must contain a ';'
            // (otherwise lastIndexOf gives -1 and substring throws); with keySize 32 the whole
            // SHA-256 digest becomes a 256-bit AES key.
            byte[] keyBytes = getBytes(key, 0, key.lastIndexOf(';'), keySize);
            return new SecretKeySpec(keyBytes, "AES");
        }

        private IvParameterSpec keyToIvParameterSpec(String key) throws Exception {
            // IV material is the text after the last ';', and its digest is cut to the 16 bytes
            // AES-CBC needs.
            byte[] keyBytes = getBytes(key, key.lastIndexOf(';') + 1,
                key.length(), 16);
            return new IvParameterSpec(keyBytes);
        }

        public String encryptStringValue(String string) throws Exception {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return Base64.encodeBase64String(cipher.doFinal(string.getBytes("UTF-8")));
        }

        public String decryptStringValue(String encryptedValue) throws Exception {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // The decrypted bytes are decoded with the platform default charset, whereas
            // encryption used UTF-8.
            return new String(cipher.doFinal(Base64.decodeBase64(encryptedValue)));
        }

        private static byte[] getBytes(String key, int offset, int endIndex, int keySize)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
            byte[] keyBytes = key.substring(offset, endIndex).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            keyBytes = sha.digest(keyBytes);
            // copyOf truncates the 32-byte digest when keySize is smaller and pads it with zero
            // bytes when larger.
            keyBytes = Arrays.copyOf(keyBytes, keySize);
            return keyBytes;
        }
    }

    /**
     * 切割方法
     *
     * @param string 原字符串
     * @param parts 切割份数
     * @param addSemicolon 是否添加 ;
     * @return 切割后的数组
     */
    private static String[] split(String string, int parts, boolean addSemicolon) {

        List<String> dest = new ArrayList<>();

        // Math.round(0.5 + x) equals floor(x) + 1; e.g. 10 characters in 4 parts gives round(3.0)
        // = 3, so the pieces hold 3, 3, 3 and 1 characters.
        int size = (int) Math.round(0.5 + string.length() * 1.0 / parts);

        for (int inx = 0; inx < parts; inx++) {
            // The min keeps the last piece within the string, so "abcdefghi;" in 4 parts with
            // addSemicolon yields "abc;", "def;", "ghi;" and ";;".
            dest.add(string.substring(inx * size,
                inx * size + Math.min(size, string.length() - inx * size)) + (addSemicolon ? ";" : ""));
        }

        return dest.toArray(new String[0]);
    }

    /**
     * jvm参数转ENV
     *
     * @param jvmOpt jvm opt
     * @return env
     */
    private static String jvmOptsToEnv(String jvmOpt) {
        // E.g. "-DxArmor.backend.appToken=T" loses "-D" and becomes "x.armor.backend.appToken=T";
        // the split below uses the first '=', so '=' padding in a Base64 value stays in the value.
        String tmp = jvmOpt.startsWith("-D") ? StringUtils.substring(jvmOpt, 2) : jvmOpt;

        tmp = StringUtils.replace(tmp, "xArmor", "x.armor");

        String env = StringUtils.substring(tmp, 0, tmp.indexOf('='));

        String configValue = StringUtils.substring(tmp, tmp.indexOf('=') + 1);

        env = propertyToEnvironKey(env);

        // Returns e.g. "X_ARMOR_BACKEND_APP_TOKEN -> T" for display.
        return (env + " -> " + configValue);

    }

    /**
     * property 转换为环境变量
     *
     * @param key 原property key
     * @return 环境变量key
     */
    private static String propertyToEnvironKey(String key) {

        key = NOT_LETTER_OR_NUMBER_PATTERN.matcher(key).replaceAll("_");

        StringBuilder builder = new StringBuilder();

        boolean isUpper = false;

        for (int inx = 0; inx < key.length(); inx++) {
            char chr = key.charAt(inx);

            boolean curIsUpper = Character.isUpperCase(chr);

            // An underscore goes before each lower-to-upper change, turning "appToken" into
            // "app_Token"; a key that starts with an uppercase letter also gets a leading
            // underscore, because isUpper starts false.
            if (isUpper != curIsUpper && !isUpper) {
                builder.append("_");
            }
            builder.append(chr);

            isUpper = curIsUpper;
        }

        return builder.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * 输入校验
     *
     * @param inputArg inputArg
     * @throws IllegalArgumentException When illegal input
     */
    private static void validation(String inputArg) {
        // The appended ';' counts toward the length, so the trimmed input needs at least 8
        // characters, all letters, digits or underscores.
        if (inputArg.length() > 8 && VALIDATE_PATTERN.matcher(inputArg).matches()) {
            return;
        }
        throw new IllegalArgumentException("illegal input");
    }

    /**
     * 结果打印
     *
     * @param workResult workResult
     * @param rootResult rootResult
     * @param encryptedToken encryptedToken
     */
    private static void echoResult(List<String> workResult, List<String> rootResult, String encryptedToken) {

        System.out.println("====================== jvm config ===========================");

        System.out.println("-D" + X_ARMOR_SECURITY_ENABLE + "=true");

        for (String root : rootResult) {
            System.out.println("-D" + root);
        }

        for (String work : workResult) {
            System.out.println("-D" + work);
        }

        System.out.println("-DxArmor.backend.appToken=" + encryptedToken);

        System.out.println("====================== jvm config ===========================");

        System.out.println();
        System.out.println();

        System.out.println("====================== env config ===========================");

        System.out.println(jvmOptsToEnv(X_ARMOR_SECURITY_ENABLE + "=true"));

        for (String root : rootResult) {
            System.out.println(jvmOptsToEnv(root));
        }

        for (String work : workResult) {
            System.out.println(jvmOptsToEnv(work));
        }

        System.out.println(jvmOptsToEnv("-DxArmor.backend.appToken=" + encryptedToken));

        System.out.println("====================== env config ===========================");
    }

    public static void main(String[] args) throws Exception {

        final String algorithm = AES_CBC_PKCS_5_PADDING_32;

        Scanner scanner = new Scanner(System.in);

        System.out.println("please input root key [length > 8]");
        // The ';' makes the key end in the separator NSec uses to divide key material from IV
        // material.
        String rootPassword = scanner.nextLine().trim() + ';';
        validation(rootPassword);

        System.out.println("please input work key [length > 8]");
        String workPassword = scanner.nextLine().trim() + ';';
        validation(workPassword);

        System.out.println("please input plain token");
        String plainToken = scanner.nextLine().trim();

        System.out.println("please input divide parts, default is [4]");
        String num = scanner.nextLine().trim();
        // The value is clamped to 1..4, e.g. "10" gives 4 and "0" gives 1; non-numeric input
        // throws NumberFormatException.
        int parts = StringUtils.isEmpty(num) ? 4 : Math.max(Math.min(Integer.parseInt(num), 4), 1);

        scanner.close();

        System.out.println("... password generating ...");

        List<String> rootResult = new ArrayList<>();

        StringBuilder rootKey = new StringBuilder();

        int i = 0;
        // Each root piece already ends in ';', and the same pieces are joined back together, so
        // NSec receives the concatenation of the printed pieces rather than the raw input.
        for (String part : split(rootPassword, parts, true)) {
            rootResult.add(X_ARMOR_SECURITY_ROOT_PASSWORD + i++ + '=' + part);
            rootKey.append(part);
        }

        rootPassword = rootKey.toString();

        NSec rootSec = new NSec(algorithm, rootPassword);

        // workSec must be built here, before the next line replaces workPassword with its
        // ciphertext.
        NSec workSec = new NSec(algorithm, workPassword);

        // The work key is printed only as this Base64 ciphertext under the root key, and its
        // pieces each end in ';' like the root pieces.
        workPassword = rootSec.encryptStringValue(workPassword);

        List<String> workResult = new ArrayList<>();

        i = 0;
        for (String part : split(workPassword, parts, true)) {
            workResult.add(X_ARMOR_SECURITY_WORK_PASSWORD + i++ + '=' + part);
        }

        // The token is encrypted under the raw work key and printed as xArmor.backend.appToken.
        String encryptedToken = workSec.encryptStringValue(plainToken);

        echoResult(workResult, rootResult, encryptedToken);

    }
}
