package org.apache.hadoop.hdfs.server.common;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.ShutdownHookManager;

/**
 * Provides APIs to log the audits in a standardized way.
 */
public final class HadoopAuditLogger {
  private HadoopAuditLogger() {
  }

  private static final Log AUDIT_LOG =
      LogFactory.getLog(HadoopAuditLogger.class.getName() + ".audit");

  /**
   * Log a process event to the audit log; the user is included only if
   * it is not blank.
   */
  public static void logAuditEvent(LogLevel logLevel,
      String processName, String op, String userName, String opStatus) {
    StringBuilder sb = new StringBuilder(100);
    sb.setLength(0);
    // Each field is written as key=value followed by a tab, so every line ends with a trailing
    // tab, e.g. "process=Namenode\toperation=start\tresult=init\t".
    sb.append("process").append(AuditConstants.KEY_VAL_SEPARATOR).append(processName)
        .append(AuditConstants.PAIR_SEPARATOR);
    sb.append("operation").append(AuditConstants.KEY_VAL_SEPARATOR).append(op)
        .append(AuditConstants.PAIR_SEPARATOR);
    // The ugi field is left out entirely when the user name is null, empty or whitespace.
    if (StringUtils.isNotBlank(userName)) {
      sb.append("ugi").append(AuditConstants.KEY_VAL_SEPARATOR).append(userName)
          .append(AuditConstants.PAIR_SEPARATOR);
    }
    sb.append("result").append(AuditConstants.KEY_VAL_SEPARATOR).append(opStatus)
        .append(AuditConstants.PAIR_SEPARATOR);
    logAuditMessage(logLevel, sb.toString());
  }

  /**
   * Log the given message to the audit log at the given level.
   */
  public static void logAuditMessage(LogLevel logLevel, String message) {
    logLevel.printLog(message);
  }

  /**
   * Log a request processing operation to the audit log within rpc context,
   * with the effective user in case a user is a proxy user.
   */
  public static void logAuditMessage(String operation, boolean result) {
    // Outside an RPC call there is no remote user or address, so nothing at all is logged.
    if (Server.isRpcInvocation()) {
      UserGroupInformation ugi = Server.getRemoteUser();
      InetAddress addr = Server.getRemoteIp();

      // A null remote user becomes null, and the blank check below then drops the ugi field.
      String ugiStr = ugi != null ? ugi.toString() : null;
      StringBuilder sb = new StringBuilder(200);
      sb.setLength(0);
      if (StringUtils.isNotBlank(ugiStr)) {
        sb.append("ugi").append(AuditConstants.KEY_VAL_SEPARATOR).append(ugiStr)
            .append(AuditConstants.PAIR_SEPARATOR);
      }
      // A null address is appended as the text "null".
      sb.append("ip").append(AuditConstants.KEY_VAL_SEPARATOR).append(addr)
          .append(AuditConstants.PAIR_SEPARATOR);
      sb.append("operation").append(AuditConstants.KEY_VAL_SEPARATOR).append(operation)
          .append(AuditConstants.PAIR_SEPARATOR);
      // The boolean is written as "true" or "false", not as the SUCCESS or FAILURE constants.
      sb.append("result").append(AuditConstants.KEY_VAL_SEPARATOR).append(result)
          .append(AuditConstants.PAIR_SEPARATOR);
      logAuditMessage(LogLevel.INFO, sb.toString());
    }
  }

  /**
   * Log the start of a service.
   */
  public static void logAuditProcessStartInit(String processName) {
    // No user is passed, so the ugi field is left out of the start entry.
    logAuditEvent(LogLevel.INFO, processName, AuditConstants.OP_START, null, AuditConstants.INIT);
  }

  /**
   * Log the start of a service with the current user.
   */
  public static void logAuditProcessStartInvoke(String processName)
      throws IOException {
    // Throws IOException if the current user cannot be determined, and then nothing is logged.
    logAuditEvent(LogLevel.INFO, processName, AuditConstants.OP_START,
        UserGroupInformation.getCurrentUser().toString(), AuditConstants.INVOKED);
  }

  /**
   * Set up the necessary logging structures to log a shutdown message.
   */
  public static void registerShutdownHookForLogging(final String processName) {
    // Hook priority 100 decides when this runs relative to other hooks managed by
    // ShutdownHookManager.
    ShutdownHookManager.get().addShutdownHook(
        new Runnable() {
          @Override
          public void run() {
            logAuditEvent(LogLevel.INFO, processName, AuditConstants.OP_STOP, null,
                AuditConstants.INVOKED);
          }
        }, 100);
  }

  /**
   * Levels of the audit logging.
   */
  public enum LogLevel {
    WARN {
      @Override
      public void printLog(Object logMsg) {
        // Each level checks whether it is enabled before logging, so a disabled level only costs
        // that check.
        if (AUDIT_LOG.isWarnEnabled()) {
          AUDIT_LOG.warn(logMsg);
        }
      }
    },
    ERROR {
      @Override
      public void printLog(Object logMsg) {
        if (AUDIT_LOG.isErrorEnabled()) {
          AUDIT_LOG.error(logMsg);
        }
      }
    },
    FATAL {
      @Override
      public void printLog(Object logMsg) {
        if (AUDIT_LOG.isFatalEnabled()) {
          AUDIT_LOG.fatal(logMsg);
        }
      }
    },
    DEBUG {
      @Override
      public void printLog(Object logMsg) {
        if (AUDIT_LOG.isDebugEnabled()) {
          AUDIT_LOG.debug(logMsg);
        }
      }
    },
    TRACE {
      @Override
      public void printLog(Object logMsg) {
        if (AUDIT_LOG.isTraceEnabled()) {
          AUDIT_LOG.trace(logMsg);
        }
      }
    },
    INFO {
      @Override
      public void printLog(Object logMsg) {
        if (AUDIT_LOG.isInfoEnabled()) {
          AUDIT_LOG.info(logMsg);
        }
      }
    };

    public abstract void printLog(Object logMsg);
  }

  /**
   * Constants of audit logging.
   */
  public static class AuditConstants {
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String INIT = "init";
    public static final String INVOKED = "invoked";

    /**
     * Consistent across all Audit entries.
     */
    public static final String KEY_VAL_SEPARATOR = "=";
    /**
     * A tab separates the pairs, so values containing tabs would make the entry ambiguous to
     * split.
     */
    public static final char PAIR_SEPARATOR = '\t';

    /**
     * Constant values for audit logging - process names.
     */
    public static final String NN_PROCESS = "Namenode";
    public static final String DN_PROCESS = "Datanode";
    public static final String JN_PROCESS = "JournalNode";
    public static final String SN_PROCESS = "SecondaryNamenode";
    public static final String ZKFC_PROCESS = "Zkfc";

    /**
     * Constant values for audit logging - operations.
     */
    public static final String OP_START = "start";
    public static final String OP_STOP = "shutdown";

    public static final String UNAUTHORIZED_USER = "Unauthorized user";
  }
}
