/*
 * Opens a JDBC connection to the metastore database described by a HiveConf. The user name and URL
 * come from the conf. The password comes from getDBServicePasswd, optionally passed through
 * dncryptedStr. When metastore RDB SSL is enabled, setSaslProperties writes truststore and
 * keystore settings into the JVM-wide system properties and marks the connection properties with
 * ssl=true. Those system properties are shared by every thread and connection in the process.
 * Separately, getCertPwd and parseDncryptedPwd read a "key=value" line from the file named by the
 * CERT_PWD_PATH environment variable and return the value, decrypted in the second case. Failures
 * are logged and surface as null, except in the connection path, which throws SQLException.
 */
package org.apache.hive.common.util;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * DBServiceUtils
 *
 */
public final class DBServiceUtils {

  private static final Log LOG = LogFactory.getLog(DBServiceUtils.class);

  // time to wait between retries of JDBC connections
  private static final long JDBC_RETRY_SLEEP_TIME = 5000L;

  /**
   * 根据配置信息创建数据库连接
   *
   */
  public static Connection createJDBCCOnnection(HiveConf conf)
      throws SQLException {
    // A null conf is reported as SQLException, so callers handle a single exception type.
    if (null == conf) {
      LOG.error("The input conf is null.");
      throw new SQLException("The input conf is null.");
    }

    String userName = conf
        .getVar(HiveConf.ConfVars.METASTORE_CONNECTION_USER_NAME);
    String url = HiveConf.getVar(conf,
        HiveConf.ConfVars.METASTORECONNECTURLKEY);
    // The password is null when it is unset or when decryption fails. It is checked because
    // Properties.setProperty rejects null values.
    String password = DBServiceUtils.getDBServicePasswd(conf);

    if (null == password) {
      LOG.error("Failed to get dbservice password.");
      throw new SQLException("Failed to get dbservice password.");
    }

    Properties props = new Properties();
    props.setProperty("user", userName);
    props.setProperty("password", password);
    // The SSL setup has to run before getConnection so that both the "ssl" property and the JVM
    // trust and key store settings are in place for the driver.
    setSaslProperties(props, conf);

    try {
      // At most two attempts are made. Any failure of the first attempt is caught, while the
      // second attempt at the final return is not caught, so its SQLException goes to the caller.
      return DriverManager.getConnection(url, props);
    } catch (Exception ex) {
      // the connection may fail occasionally, retry once after a pause.
      LOG.warn("Create connection failed and retry after "
          + JDBC_RETRY_SLEEP_TIME + " milliseconds.", ex);
      try {
        // An interrupt during the pause restores the interrupt status and abandons the retry.
        Thread.sleep(JDBC_RETRY_SLEEP_TIME);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before throwing, so code further up can still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new SQLException("Interrupted while waiting to retry the connection.", e);
      }
      return DriverManager.getConnection(url, props);
    }

  }

  /**
   * 根据ssl的配置设置jdbc连接的验证信息，要注意解密
   *
   */
  public static void setSaslProperties(Properties props, Configuration conf) {
    // When SSL is disabled, this method changes neither props nor the system properties.
    boolean sslEnabled = HiveConf.getBoolVar(conf,
        HiveConf.ConfVars.METASTORE_RDB_SSL_ENABLED);

    if (sslEnabled) {
      // System.getProperties returns the live JVM-wide Properties object, so these puts are
      // visible to the whole process right away. setProperties then installs that same object.
      Properties systemProps = System.getProperties();
      // An unset path falls back to an empty string.
      systemProps.put("javax.net.ssl.trustStore", HiveConf.getVar(conf,
          HiveConf.ConfVars.METASTORE_RDB_CERT_TRUSTSTORE_PATH, ""));
      systemProps.put("javax.net.ssl.keyStore", HiveConf.getVar(conf,
          HiveConf.ConfVars.METASTORE_RDB_CERT_KEYSTORE_PATH, ""));

      String trustStorePassword = null;
      String keyStorePassword = null;
      // The decode flag defaults to false. When it is true, both store passwords go through
      // dncryptedStr, which yields null if decryption fails.
      if (HiveConf.getBoolVar(conf, HiveConf.ConfVars.METASTORE_RDB_DECODE_ENABLE, false)) {
        trustStorePassword = dncryptedStr(HiveConf.getVar(conf, HiveConf.ConfVars.METASTORE_RDB_TRUST_STORE_PASSWORD));
        keyStorePassword = dncryptedStr(HiveConf.getVar(conf, HiveConf.ConfVars.METASTORE_RDB_KEY_STORE_PASSWORD));
      } else {
        trustStorePassword = HiveConf.getVar(conf, HiveConf.ConfVars.METASTORE_RDB_TRUST_STORE_PASSWORD);
        keyStorePassword = HiveConf.getVar(conf, HiveConf.ConfVars.METASTORE_RDB_KEY_STORE_PASSWORD);
      }

      systemProps.put("javax.net.ssl.trustStorePassword", trustStorePassword);
      systemProps.put("javax.net.ssl.keyStorePassword", keyStorePassword);
      System.setProperties(systemProps);

      // 暂停一段时间，使后续通过System.getProperty获取证书信息的调用能读到新设置。
      try {
        // An interrupt cuts the pause short and restores the interrupt status.
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      // A null props is allowed. In that case only the system properties are set.
      if (null != props) {
        props.setProperty("ssl", "true");
      }
    }
  }

  /**
   * 获取pgsql或者mysql的连接密码
   *
   */
  public static String getDBServicePasswd(Configuration conf) {
    // Returns null for a null conf, an unset password, or a failed decryption.
    // createJDBCCOnnection turns that null into an SQLException.
    if (null == conf) {
      LOG.error("The input conf is null.");
      return null;
    }

    if (conf.getBoolean(
        HiveConf.ConfVars.METASTORE_CONNECTION_DECODE_ENABLE.varname, false)) {
      return DBServiceUtils.dncryptedStr(conf
          .get(HiveConf.ConfVars.METASTOREPWD.varname));
    } else {
      return conf.get(HiveConf.ConfVars.METASTOREPWD.varname);
    }
  }

  /**
   * 处理解密
   *
   */
  public static String dncryptedStr(String content) {
    if (null == content) {
      LOG.error("The input is null.");
      return null;
    }

    // Any exception from the decrypt helper is logged and swallowed, so the caller only sees null.
    try {
      return CrypterUtil.decrypt(content);
    } catch (Exception ex) {
      LOG.error("Failed to decode.", ex);
    }

    return null;
  }

  /**
   * 读取证书密码并解密
   *
   */
  public static String parseDncryptedPwd() {
    // Returns null if either step fails: the file cannot be read, or the value cannot be
    // decrypted.
    return dncryptedStr(getCertPwd());
  }

  /**
   * 从环境变量CERT_PWD_PATH指向的文件中获取key,value 并得到密钥
   *
   */
  public static String getCertPwd() {
    // 环境变量CERT_PWD_PATH指向保存密钥Key-Value对的文件
    String certKeyFilePath = System.getenv("CERT_PWD_PATH");
    if (null == certKeyFilePath) {
      LOG.error("The env \"CERT_PWD_PATH\" is null.");
      return null;
    }

    try {
      // Canonicalizing resolves "." and ".." segments and symbolic links before the file is
      // opened. A path that cannot be resolved is rejected.
      certKeyFilePath = new File(certKeyFilePath.trim()).getCanonicalPath();
    } catch (IOException e) {
      // path规则化失败时视为非法路径输入
      LOG.error("Canonical path failed.", e);
      return null;
    }

    String certKeyStr = null;
    FileReader reader = null;
    BufferedReader buffReader = null;
    try {
      reader = new FileReader(certKeyFilePath);
      buffReader = new BufferedReader(reader);
      // Only the first line is read. An empty file gives "", which then fails the '=' check below.
      certKeyStr = buffReader.readLine();
      certKeyStr = (certKeyStr == null) ? "" : certKeyStr.trim();
    } catch (IOException e) {
      LOG.error("Read certKey from file failed.");
      return null;
    } finally {
      // Closing the BufferedReader also closes the wrapped FileReader, so the second close below
      // has nothing left to do.
      if (null != buffReader) {
        try {
          buffReader.close();
        } catch (IOException ex) {
          // ignore
        }
      }
      if (null != reader) {
        try {
          reader.close();
        } catch (IOException ex) {
          // ignore
        }
      }
    }

    // Splits on the first '='. For example, "key=abc" has idx 3 and returns "abc", and "a=b=c"
    // returns "b=c". "key=" has idx equal to length-1 and returns null.
    int idx = certKeyStr.indexOf("=");
    if (-1 == idx || idx == (certKeyStr.length() - 1)) {
      LOG.error("The encrypted key does not contain '=' or '=' is the last char, = index: "
          + idx);
      return null;
    } else {
      LOG.info("get certKey successful");
      return certKeyStr.substring(idx + 1);
    }
  }
}
