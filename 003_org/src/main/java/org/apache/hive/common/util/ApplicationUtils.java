/*
 * Static helpers for YARN application identifiers and clients. One parses an
 * "application_<long>_<int>" string into an ApplicationId. Another rewrites a "job_" prefix to
 * "application_". A third builds and starts a YarnClient. Parsing and normalizing return null and
 * log a warning on bad input rather than throwing, so callers must check for null.
 */
package org.apache.hive.common.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ApplicationUtils
 *
 */
public final class ApplicationUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ApplicationUtils.class);

  public static final String ID_STRING_DELIMITER = "_";
  public static final String YARN_APP_ID_PREFIX = "application_";
  public static final String MAPRED_JOB_ID_PREFIX = "job_";
  public static final int MAPRED_JOB_ID_PREFIX_LEN = MAPRED_JOB_ID_PREFIX.length();
  /**
   * 根据ApplicationID 生成ApplicationId对象
   *
   */
  public static ApplicationId createApplicationID(String appID) {
    if (null == appID || appID.trim().isEmpty()) {
      LOG.warn("appid '{}' is error.", appID);
      return null;
    }

    // "_" is used as a plain regex. For example, "application_1234_5" splits into ["application",
    // "1234", "5"]. The first part is not checked, so any prefix with exactly two numeric parts
    // after it is accepted.
    String[] idParts = appID.split(ID_STRING_DELIMITER);
    if (3 != idParts.length) {
      LOG.warn("appID '{}' format is incorrect.", appID);
      return null;
    }

    try {
      // Part 1 becomes the long timestamp and part 2 the int sequence number. "application_1234_5"
      // gives newInstance(1234, 5). A non-numeric part, or one out of int or long range, lands in
      // the catch and returns null.
      return ApplicationId.newInstance(Long.parseLong(idParts[1]), Integer.parseInt(idParts[2]));
    } catch (NumberFormatException ex) {
      LOG.warn("appID '{}' format is incorrect.", appID);
      return null;
    }
  }

  /**
   * 将job_开头的jobID转换为application_开头作为applicationID，已是application_开头的ID不修改。
   *
   */
  public static String normalizedJobID(String jobID){
    if(null == jobID || jobID.trim().isEmpty()){
      LOG.warn("jobID '{}' is error.", jobID);
      return null;
    }
    if(jobID.startsWith(MAPRED_JOB_ID_PREFIX)){
      // Only the prefix is swapped and the rest is kept as is. For example, "job_1234_5" becomes
      // "application_1234_5".
      return YARN_APP_ID_PREFIX+jobID.substring(MAPRED_JOB_ID_PREFIX_LEN);
    } else if(jobID.startsWith(YARN_APP_ID_PREFIX)){
      return jobID;
    } else {
      LOG.warn("jobID '{}' is error.", jobID);
      return null;
    }
  }

  /**
   * 根据传入的Configuration生成YarnClient
   *
   */
  public static YarnClient createYarnClient(Configuration conf) {
    // Copies the caller's configuration so that adding yarn-site.xml does not change the caller's
    // object.
    Configuration yarnconf = new Configuration(conf);
    yarnconf.addResource("yarn-site.xml");

    YarnClient yarnClient = YarnClient.createYarnClient();
    yarnClient.init(yarnconf);
    // The client is returned already initialized and started, and the caller owns it and is
    // responsible for stopping it.
    yarnClient.start();
    return yarnClient;
  }
}
