/*
 * The stand-in signing tool loads the remote signer from signer.properties, and the signer signs a
 * file's bytes through the stand-in signing server, here behind a front that can answer 504 first.
 */
package com.huawei.security.cpki.hapsigner.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ohos.hapsigntool.error.CustomException;
import com.ohos.hapsigntool.signer.ISigner;
import com.ohos.hapsigntool.standin.SignTool;
import com.ohos.hapsigntool.standin.SigningServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JUnit creates a new instance for each test, so each test gets its own counters and server.
 */
public class RemoteSignerTest {

    /**
     * Collects everything written to System.err by all tests and is never cleared, so checks
     * against it use contains.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private static final byte[] DATA = "a file to sign\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Counts every request that reaches the front, including those answered with 504.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Sets how many of the next requests get 504 before any request reaches the signing server.
     * getAndDecrement lets this go below zero, and requests are still forwarded then.
     */
    private final AtomicInteger gatewayTimeouts = new AtomicInteger();

    private HttpServer server;

    @BeforeClass
    public static void captureLog() {
        // log4j-api's SimpleLogger keeps the System.err it finds when RemoteSigner first logs.
        PrintStream err = System.err;
        // Each byte goes to both the original stream and LOG; the stream is set once, before the
        // first test logs anything.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                LOG.write(b);
            }
        }, true));
    }

    @Before
    public void startServer() throws Exception {
        SigningServer signingServer = new SigningServer("alice", "s3cret");
        // Port 0 on loopback takes a free port, which options reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // With the value at 1, the first request gets 504 and leaves 0, so the second request
            // reaches the signing server.
            if (gatewayTimeouts.getAndDecrement() > 0) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(504, -1);
                exchange.close();
            } else {
                signingServer.handle(exchange);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Map<String, Object> options(String password) {
        Map<String, Object> options = new HashMap<>();
        options.put("onlineAuthMode", "account");
        options.put("signServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/sign");
        options.put("username", "alice");
        options.put("userPwd", password);
        options.put("keyAlias", "app-key");
        return options;
    }

    private static void assertVerifies(ISigner signer, byte[] signature) throws Exception {
        // The first certificate of the returned chain is used to verify the SHA256withRSA
        // signature over DATA. The first CRL must verify under that certificate's public key, and
        // verify throws if it does not.
        X509Certificate certificate = signer.getCertificates().get(0);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
        signer.getCrls().get(0).verify(certificate.getPublicKey());
    }

    @Test
    public void signsAndSignatureVerifiesAgainstReturnedCertificate() throws Exception {
        ISigner signer = SignTool.loadSigner(options("s3cret"));
        assertTrue(signer instanceof RemoteSigner);
        assertVerifies(signer, signer.getSignature(DATA, "SHA256withRSA", null));
    }

    @Test
    public void missingParameterIsRefusedBeforeAnyRequest() throws Exception {
        Map<String, Object> options = options("s3cret");
        // Without keyAlias the signer fails its parameter check, and requests staying at 0 shows
        // it never contacted the server.
        options.remove("keyAlias");
        ISigner signer = SignTool.loadSigner(options);
        CustomException e = assertThrows(CustomException.class, () -> signer.getSignature(DATA, "SHA256withRSA", null));
        assertEquals("COMMAND_PARAM_ERROR: parameter keyAlias is empty or null.", e.getMessage());
        assertEquals(0, requests.get());
    }

    @Test
    public void wrongPasswordFailsWithServerStatusAndNoRetry() throws Exception {
        ISigner signer = SignTool.loadSigner(options("wrong"));
        CustomException e = assertThrows(CustomException.class, () -> signer.getSignature(DATA, "SHA256withRSA", null));
        assertEquals("COMMAND_ERROR: Get signature data from server failed.", e.getMessage());
        assertTrue(LOG.toString("UTF-8").contains("code: 401, response: wrong username or password"));
        assertEquals(1, requests.get());
    }

    @Test
    public void gatewayTimeoutIsRetriedThenSigns() throws Exception {
        // One 504 and then success gives two requests, and the signature from the retried request
        // verifies.
        gatewayTimeouts.set(1);
        ISigner signer = SignTool.loadSigner(options("s3cret"));
        assertVerifies(signer, signer.getSignature(DATA, "SHA256withRSA", null));
        assertEquals(2, requests.get());
    }
}
