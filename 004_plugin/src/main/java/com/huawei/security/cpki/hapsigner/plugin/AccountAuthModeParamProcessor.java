/*
 * Turns account-mode signing input into the request body for a remote signing server. check
 * confirms that the key alias, sign server, username and password entries are present and
 * non-empty. processSignParams then reads the password and removes escape sequences. It encrypts
 * the password with RSA-OAEP under the embedded public key and hashes it with SHA-256, then packs
 * both with the username, key alias, algorithm names, server address and unsigned data into a new
 * map. The caller's map is only read.
 */
package com.huawei.security.cpki.hapsigner.plugin;

import com.ohos.hapsigntool.error.CustomException;
import com.ohos.hapsigntool.error.ERROR;
import com.ohos.hapsigntool.utils.EscapeCharacter;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class AccountAuthModeParamProcessor implements ParamProcessor {

    private static final String PARAM_USERNAME = "username";

    private static final String PARAM_PASSWORD = "userPwd";

    private static final String PARAM_SIGN_SERVER = "signServer";

    private static final String PARAM_KEY_ID = "keyAlias";

    /**
     * Used only to build the local Cipher; the OAEP digest and mask function come from the
     * parameter spec in encryptText, not from this transformation name.
     */
    private static final String ENCRYPT_ALG_ON_LOCAL = "RSA/ECB/OAEPPadding";

    /**
     * Never used locally; it is only sent to the server under encryptedAlg.
     */
    private static final String ENCRYPT_ALG_ON_SERVER = "RSA/ECB/OAEPWithSHA256AndMGF1Padding";

    /**
     * Base64 of an X.509-encoded public key, decoded by initPublicKey each time a password is
     * encrypted.
     */
    private static final String ENCRYPT_KEY_STRING = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7zk3FLBMDKkPMIr2OV8iOaBg9PwiNWZCoExwcwzib1OLMKTbhATpuwCv66deFBEqzBh6aPXd2PcO2ZvxJ5fppx8I55XvysUHZGX/Tf4QfVkg9IFyaOy1DiDWGGhH6TvKWBgJY/R/OyztNprqYuqkS+mBbavFySDREFXOJ9KK5Rx6tPJgQe/PeuNjk1reBDVWr2vC2tuH2y6eJznTdg260cOrpzdjwixG2v71yB4HxvbzGRZv/IoN+eIaMqmEfNf593yyHjvz9I6oYWkRze6TQ1QtViDMhHMqK2A5cs+4RzW5AjuY2kMaKUX1Qyzz3uaJeiiSUeJU/da3196L7kmZNQIDAQAB";

    private static final List<String> PARAM_NOT_EMPTY_LIST;

    static {
        List<String> list = new ArrayList<>();
        list.add(PARAM_KEY_ID);
        list.add(PARAM_SIGN_SERVER);
        list.add(PARAM_USERNAME);
        list.add(PARAM_PASSWORD);
        // The wrapper makes the shared list read-only; check walks the entries in this order.
        PARAM_NOT_EMPTY_LIST = Collections.unmodifiableList(list);
    }

    @Override
    public void check(Map<String, Object> params) throws CustomException {
        for (String paramName : PARAM_NOT_EMPTY_LIST) {
            Object val = params.get(paramName);
            // A value counts as present if its toString is non-empty, so any char[] password
            // passes, since an array's toString is never empty; its type is tested later in
            // getPwdFromParams.
            if (val == null || val.toString() == null || val.toString().isEmpty()) {
                CustomException.throwException(ERROR.COMMAND_PARAM_ERROR, "parameter " + paramName + " is empty or null.");
            }
        }
    }

    @Override
    public Map<String, Object> processSignParams(byte[] data, String signAlg, Map<String, Object> params) throws CustomException {
        // params : mode, key alias, username, password, sign server
        Map<String, Object> remoteSignParams = new HashMap<>();

        // encrypt sensitive information
        String password = getPwdFromParams(params);
        // Unescaping comes before both encryption and hashing, so the ciphertext and the digest
        // come from the same string.
        password = EscapeCharacter.unescape(password);
        String encryptedPassword = encryptText(password);
        // Any password gives 32 digest bytes, sent as 44 Base64 characters ending in one '='.
        String passwordDigest = sha256(password);

        // RemoteSigner reads signServer from this map for the URL, and subjectName and domainUser
        // for error logs, so these key names must stay in step with it.
        remoteSignParams.put("domainUser", params.get(PARAM_USERNAME));
        remoteSignParams.put("passwordDigest", passwordDigest);
        remoteSignParams.put("encryptedPassword", encryptedPassword);
        remoteSignParams.put("subjectName", params.get(PARAM_KEY_ID));
        remoteSignParams.put("signAlg", signAlg);
        remoteSignParams.put("encryptedAlg", ENCRYPT_ALG_ON_SERVER);
        remoteSignParams.put("signServer", params.get(PARAM_SIGN_SERVER));
        // Uses the URL-safe alphabet, unlike the digest and ciphertext; RemoteSigner also decodes
        // the returned signature with the URL decoder.
        remoteSignParams.put("unsignedData", Base64.getUrlEncoder().encodeToString(data));
        return remoteSignParams;
    }

    private String getPwdFromParams(Map<String, Object> params) {
        Object pwd = params.get(PARAM_PASSWORD);
        // Only a String or a char[] is accepted; any other type, or a missing entry, reaches the
        // parameter error.
        if (pwd instanceof String) {
            return (String) pwd;
        } else if (pwd instanceof char[]) {
            return new String((char[]) pwd);
        }
        CustomException.throwException(ERROR.COMMAND_PARAM_ERROR, "invalid parameter " + PARAM_PASSWORD);
        return "";
    }

    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] digestBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digestBytes);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException("calculate digest error.", e);
        }
    }

    private String encryptText(String text) {
        try {
            PublicKey publicKey = initPublicKey();
            Cipher cipher = Cipher.getInstance(ENCRYPT_ALG_ON_LOCAL);
            // Uses SHA-256 for the label hash and for MGF1, with an empty label. This limits
            // plaintext to the modulus length minus 66 bytes, so a longer UTF-8 password fails
            // with IllegalBlockSizeException.
            OAEPParameterSpec parameterSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, parameterSpec);
            byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | InvalidKeySpecException | InvalidKeyException e) {
            // Every cryptographic failure, including a bad key encoding, surfaces as an unchecked
            // IllegalStateException rather than a CustomException.
            throw new IllegalStateException("encrypt error.", e);
        }
    }

    private static PublicKey initPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(ENCRYPT_KEY_STRING));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }
}
