/*
 * Tests two REST contracts, CertificateService and AlarmTableInfoService, by calling them through
 * Jersey client proxies built from the interfaces. The calls go to a ControllerRestServer started
 * on a free port. Class setup writes an alarm tables file, starts the server on it, and creates
 * one client and base target that every test shares. Teardown closes the client and stops the
 * server. One certificate test also posts raw bytes to see the XML that actually goes over the
 * wire.
 */
package com.huawei.bigdata.om.controller.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.bigdata.om.controller.api.common.certificate.CertResponse;
import com.huawei.bigdata.om.controller.api.common.data.State;
import com.huawei.bigdata.om.controller.standin.ControllerRestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.proxy.WebResourceFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * REST contracts: CertificateService and AlarmTableInfoService called through client proxies made from the
 * interfaces, against the controller's stand-in served by Jersey.
 */
public class RestContractsTest {
    /**
     * A class-level folder is used because the server reads the tables file for as long as the
     * whole class runs.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static HttpServer server;

    private static Client client;

    private static WebTarget base;

    @BeforeClass
    public static void serve() throws Exception {
        // There are two tables: "alarm" with one column, and an empty "event" that only has to
        // exist.
        File tables = FOLDER.newFile("alarm-tables.xml");
        Files.write(tables.toPath(), ("<tables><table name=\"alarm\"><column name=\"id\" type=\"int\"/></table>"
            + "<table name=\"event\"/></tables>").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the base URL.
        server = ControllerRestServer.start(0, tables.toPath());
        client = ClientBuilder.newClient();
        // The proxies resolve each interface's paths against this base.
        base = client.target("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        // The client is closed first; stop(0) then shuts the server without waiting for open
        // exchanges.
        client.close();
        server.stop(0);
    }

    /** a certificate within its validity, from the JDK's trust store */
    private static byte[] validCertificate() throws Exception {
        // The JDK's cacerts supplies a real encoded certificate without the test having to build
        // one. Loading with a null password skips the store's integrity check.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            trusted.load(in, null);
        }
        for (String alias : Collections.list(trusted.aliases())) {
            X509Certificate certificate = (X509Certificate) trusted.getCertificate(alias);
            // The certificate must stay valid for at least another day (86400000 ms), so it cannot
            // expire while the test runs.
            if (certificate.getNotAfter().getTime() > System.currentTimeMillis() + 86400000L) {
                return certificate.getEncoded();
            }
        }
        throw new IllegalStateException("no valid certificate in the trust store");
    }

    @Test
    public void certificateImportsAsCompleteAndGarbageAsFailed() throws Exception {
        // The proxy takes its paths, methods and media types from the interface's annotations, so
        // this exercises the contract itself.
        CertificateService certificates = WebResourceFactory.newResource(CertificateService.class, base);
        CertResponse imported = certificates.importCertificate(validCertificate());
        assertEquals(State.COMPLETE, imported.getSate());
        // A successful import answers exactly the OPERATE_SUCCESS constant.
        assertEquals(CertResponse.OPERATE_SUCCESS, imported);

        byte[] garbage = "not a certificate".getBytes(StandardCharsets.UTF_8);
        CertResponse refused = certificates.importCertificate(garbage);
        assertEquals(State.FAILED, refused.getSate());
        assertEquals("Invalid certificate file.", refused.getMessage());
        // The raw post shows the wire form, where the enum constant's name is the text of the
        // CertResponse element.
        String xml = base.path("certificate/importCertificate").request(MediaType.APPLICATION_XML)
            .post(Entity.entity(garbage, MediaType.APPLICATION_XML), String.class);
        assertTrue(xml, xml.endsWith("<CertResponse>INVALID_CERTIFICATE_FILE</CertResponse>"));
    }

    @Test
    public void alarmTableInfoAnswersTheNamedTable() {
        // The answer is the named table's element, copied as it appears in the file.
        AlarmTableInfoService alarmTables = WebResourceFactory.newResource(AlarmTableInfoService.class, base);
        assertEquals("<table name=\"alarm\"><column name=\"id\" type=\"int\"/></table>",
            alarmTables.getTableInfos("alarm"));
        try {
            // An unknown name answers 404, which the proxy raises as NotFoundException.
            alarmTables.getTableInfos("missing");
            fail("an unknown table was answered");
        } catch (NotFoundException e) {
            assertEquals(404, e.getResponse().getStatus());
        }
    }
}
