/*
 * Answers GET requests with a JSON object holding two boolean flags, logout UI and shared datanode
 * use. Both flags are read fresh from the servlet context's configuration on each request. Each
 * flag defaults to false when its key is unset.
 */
package org.apache.hadoop.hdfs.server.common;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IOUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ExtendedConfServlet extends HttpServlet {
  private static final Logger LOG =
      LoggerFactory.getLogger(ExtendedConfServlet.class);
  public static final String PATH_SPEC = "/extendedconf";

  public static final String LOGOUT_ENABLED = "LogoutEnabled";
  public static final String SHARE_ENABLED = "ShareEnabled";

  private boolean isLogoutEnabled() {
    // Expects a Configuration to be stored under the "hadoop.conf" context attribute before any
    // request is served.
    Configuration conf =
        (Configuration) getServletContext().getAttribute("hadoop.conf");
    boolean isLogout = conf.getBoolean(
        "hadoop.security.logout.ui.enable", false);
    return isLogout;
  }

  private boolean isShareEnabled() {
    Configuration conf =
        (Configuration) getServletContext().getAttribute("hadoop.conf");
    boolean isShare = conf.getBoolean(
        "hadoop.federation.use.share.dn", false);
    return isShare;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    resp.setContentType("application/json; charset=UTF-8");

    JsonGenerator json = new JsonFactory().createJsonGenerator(resp.getWriter());
    try {
      // For example, with only the share key set true, the body is
      // {"LogoutEnabled":false,"ShareEnabled":true}.
      json.writeStartObject();
      json.writeBooleanField(LOGOUT_ENABLED, isLogoutEnabled());
      json.writeBooleanField(SHARE_ENABLED, isShareEnabled());
      json.writeEndObject();
    } finally {
      // Closing the generator flushes the written JSON to the response, and any failure while
      // closing is logged rather than thrown.
      IOUtils.cleanupWithLogger(LOG, json);
    }
  }
}
