/*
 * Starts a real HttpServer2 on a free local port, mounts ExtendedConfServlet at its PATH_SPEC, and
 * fetches that path. The test expects a UTF-8 JSON body that reports the logout switch from the
 * server's configuration and a share switch that was never set.
 */
package org.apache.hadoop.hdfs.server.common;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.HttpServer2;
import org.junit.Test;

/**
 * The servlet added to a Hadoop HTTP server, reading the server's configuration.
 */
public class ExtendedConfServletTest {

  @Test
  public void answersTheTwoSwitchesAsJson() throws Exception {
    Configuration conf = new Configuration(false);
    // The share switch is left unset, so the expected JSON reports it as false.
    conf.setBoolean("hadoop.security.logout.ui.enable", true);
    HttpServer2 server = new HttpServer2.Builder().setName("test")
        .addEndpoint(URI.create("http://127.0.0.1:0")).setConf(conf).build();
    server.addServlet("extendedconf", ExtendedConfServlet.PATH_SPEC, ExtendedConfServlet.class);
    server.start();
    try {
      URL url = new URL("http://127.0.0.1:" + server.getConnectorAddress(0).getPort()
          + ExtendedConfServlet.PATH_SPEC);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      assertEquals(200, connection.getResponseCode());
      assertEquals("application/json;charset=utf-8", connection.getContentType());
      try (InputStream in = connection.getInputStream();
          Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
        assertEquals("{\"LogoutEnabled\":true,\"ShareEnabled\":false}",
            scanner.useDelimiter("\\A").next());
      }
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop();
    }
  }
}
