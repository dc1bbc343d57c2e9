/*
 * Runs SecureUploadFilter and SecureUploadServlet on /upload in an embedded Jetty bound to a free
 * loopback port, and sends them real HTTP requests. Each test calls start with its extra settings
 * lines. start creates the folder the settings name as temp folder and the folder the servlet
 * saves into, and stop shuts the server after each test. Checks cover a saved upload, refusals
 * that leave both folders empty, a failed reload that keeps the working settings, and settings
 * that stop startup.
 */
package com.huawei.security.upload.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.security.upload.Multipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SecureUploadFilter in front of SecureUploadServlet in Jetty, as the shipped web.xml joins them.
 */
public class SecureUploadFilterServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Server server;

    private File temp;

    private File saved;

    /**
     * The settings file is written beside temp as temp.properties, because Multipart.settings uses
     * the folder's parent and the folder's name.
     */
    private URL start(String... settings) throws Exception {
        temp = tmp.newFolder("temp");
        saved = tmp.newFolder("saved");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // The filter runs only on direct requests to /upload, not on forwards or includes.
        FilterHolder filter = context.addFilter(SecureUploadFilter.class, "/upload",
            EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("property", Multipart.settings(temp, settings));
        filter.setInitParameter("access_denied_handler",
            "com.huawei.security.upload.access.AccessDeniedHandlerImpl");
        ServletHolder servlet = context.addServlet(SecureUploadServlet.class, "/upload");
        servlet.setInitParameter("fileFolder", saved.getPath());
        server.setHandler(context);
        server.start();
        // Port 0 was requested, so the real port is read from the first connector after the server
        // starts.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return new URL("http://127.0.0.1:" + port + "/upload");
    }

    @After
    public void stop() throws Exception {
        // server is null only if start threw before creating it; a failed server.start still
        // leaves it set.
        if (server != null) {
            server.stop();
        }
    }

    /** Returns the status and the body. */
    private static String send(URL url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A null body sends a plain GET. setDoOutput switches HttpURLConnection to POST.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", Multipart.CONTENT_TYPE);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // From status 400 on, the body comes from the error stream, which can be null, and the
        // loop checks for that.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
        }
        // The result is the status, a space, then the body, so an empty 200 reads "200 ".
        return status + " " + new String(content.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void savesAnAllowedFileAndLeavesTheTempFolderEmpty() throws Exception {
        URL url = start();
        byte[] content = "twelve bytes".getBytes(StandardCharsets.UTF_8);

        assertEquals("200 ", send(url, new Multipart().file("file", "a.txt", content).bytes()));
        assertArrayEquals(content, Files.readAllBytes(new File(saved, "a.txt").toPath()));
        // No spooled data is left in the temp folder after the request.
        assertEquals(0, temp.list().length);
    }

    @Test
    public void refusesBadSuffixOversizeFileAndGet() throws Exception {
        URL url = start();

        // .exe is not among the permitted suffixes .txt and .zip, so the name check refuses the
        // file.
        assertEquals("403 Verify the filename error.",
            send(url, new Multipart().file("file", "a.exe", new byte[10]).bytes()));
        // fileSizeMax is 1000, so 1001 bytes is one byte over.
        String oversize = send(url, new Multipart().file("file", "big.txt", new byte[1001]).bytes());
        assertTrue(oversize, oversize.startsWith("403 ") && oversize.contains("exceeds its maximum permitted size"));
        // Only the first three characters, the status, are parsed.
        assertEquals(405, Integer.parseInt(send(url, null).substring(0, 3)));
        assertEquals(0, saved.list().length);
        assertEquals(0, temp.list().length);
    }

    @Test
    public void aFailedReloadKeepsTheLastSettings() throws Exception {
        URL url = start("everytimeLoadConfig=true");
        // With everytimeLoadConfig=true the filter reloads its settings on each request. This
        // appended line is the one that stops startup in settingsAgainstTheRulesStopTheFilter.
        Files.write(new File(temp.getPath() + ".properties").toPath(),
            Collections.singletonList("cleanupIntervalTime=60000"), StandardOpenOption.APPEND);

        // The upload still succeeds, so the filter keeps the settings it loaded at start.
        assertEquals("200 ", send(url, new Multipart().file("file", "a.txt", new byte[10]).bytes()));
        assertTrue(new File(saved, "a.txt").exists());
    }

    @Test
    public void settingsAgainstTheRulesStopTheFilter() throws Exception {
        try {
            start("cleanupIntervalTime=60000");
            fail("started");
        } catch (Exception e) {
            Throwable cause = e;
            // Walks down the causes until it finds the configuration-failure message or reaches
            // the end, so the test does not depend on how many layers wrap it.
            while (cause.getCause() != null && !"Failed to load security configuration.".equals(cause.getMessage())) {
                cause = cause.getCause();
            }
            assertEquals("Failed to load security configuration.", cause.getMessage());
        }
    }
}
