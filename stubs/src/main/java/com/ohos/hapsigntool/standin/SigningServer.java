/*
 * Stand-in for the remote signing server that the remote signer plug-in posts to, which can't be had. It takes
 * the plug-in's JSON POST on 127.0.0.1: it decrypts encryptedPassword with its private key (RSA-OAEP, SHA-256
 * for the digest and MGF1), checks that passwordDigest is the Base64 SHA-256 of that password, refuses a wrong
 * username or password with 401, signs unsignedData (URL-safe Base64) with signAlg and the same key, and answers
 * {"data":{"signedData":..., "certchain":[...], "crl":...}}: the signature in URL-safe Base64, its self-signed
 * certificate and its CRL in Base64 of DER. A request it cannot serve gets 400, a method other than POST 405;
 * the body of a refusal is its reason in plain text. The key, certificate and CRL are the PEM files beside this
 * class; the public key is the plug-in's ENCRYPT_KEY_STRING.
 * Start: SigningServer <port, 0 for any free one> <username> <password>
 */
package com.ohos.hapsigntool.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ohos.hapsigntool.utils.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SigningServer implements HttpHandler {

    private static final String ENCRYPTED_ALG = "RSA/ECB/OAEPWithSHA256AndMGF1Padding";

    private final String username;

    private final String password;

    private final PrivateKey privateKey;

    private final String certificate;

    private final String crl;

    public SigningServer(String username, String password) throws IOException, GeneralSecurityException {
        this.username = username;
        this.password = password;
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPem("server-key.pem")));
        this.certificate = Base64.getEncoder().encodeToString(readPem("server-cert.pem"));
        this.crl = Base64.getEncoder().encodeToString(readPem("server-crl.pem"));
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        if (args.length != 3) {
            System.err.println("usage: SigningServer <port, 0 for any free one> <username> <password>");
            System.exit(2);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", new SigningServer(args[1], args[2]));
        server.start();
        System.out.println("signing server on http://127.0.0.1:" + server.getAddress().getPort() + "/sign");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream input = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "only POST is served");
            }
            body = sign(JsonParser.parseString(new String(FileUtils.read(input), UTF_8)).getAsJsonObject());
        } catch (Refusal e) {
            status = e.status;
            body = e.getMessage();
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
            status = 400;
            body = "bad request: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String sign(JsonObject request) throws Refusal {
        if (!ENCRYPTED_ALG.equals(field(request, "encryptedAlg"))) {
            throw new Refusal(400, "unsupported encryptedAlg");
        }
        byte[] signed;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] sentPassword = cipher.doFinal(Base64.getDecoder().decode(field(request, "encryptedPassword")));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sentPassword);
            if (!Base64.getEncoder().encodeToString(digest).equals(field(request, "passwordDigest"))) {
                throw new Refusal(400, "passwordDigest does not match encryptedPassword");
            }
            if (!username.equals(field(request, "domainUser")) || !password.equals(new String(sentPassword, UTF_8))) {
                throw new Refusal(401, "wrong username or password");
            }
            Signature signature = Signature.getInstance(field(request, "signAlg"));
            signature.initSign(privateKey);
            signature.update(Base64.getUrlDecoder().decode(field(request, "unsignedData")));
            signed = signature.sign();
        } catch (GeneralSecurityException e) {
            throw new Refusal(400, "cannot decrypt or sign: " + e);
        }
        JsonObject data = new JsonObject();
        data.addProperty("signedData", Base64.getUrlEncoder().encodeToString(signed));
        JsonArray certchain = new JsonArray();
        certchain.add(certificate);
        data.add("certchain", certchain);
        data.addProperty("crl", crl);
        JsonObject response = new JsonObject();
        response.add("data", data);
        return response.toString();
    }

    private static String field(JsonObject request, String name) throws Refusal {
        JsonElement value = request.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            throw new Refusal(400, "missing " + name);
        }
        return value.getAsString();
    }

    /**
     * The DER bytes of the PEM file beside this class; text outside the BEGIN and END lines is skipped.
     */
    private static byte[] readPem(String name) throws IOException {
        StringBuilder base64 = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(SigningServer.class.getResourceAsStream(name), UTF_8))) {
            boolean inside = false;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("-----")) {
                    inside = line.startsWith("-----BEGIN");
                } else if (inside) {
                    base64.append(line.trim());
                }
            }
        }
        return Base64.getDecoder().decode(base64.toString());
    }

    private static final class Refusal extends Exception {
        private final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
