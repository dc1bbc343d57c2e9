package org.apache.hadoop.hdfs.server.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A process's start and stop entries in the audit log. The stop entry is written by a shutdown
 * hook, so the process is a child JVM that runs {@link #main}.
 */
public class HadoopAuditLoggerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Logs like a starting daemon, then exits. Only the audit logger prints, with its name. */
  public static void main(String[] args) throws Exception {
    Logger audit = Logger.getLogger(HadoopAuditLogger.class.getName() + ".audit");
    audit.setLevel(Level.INFO);
    audit.setAdditivity(false);
    audit.addAppender(new ConsoleAppender(new PatternLayout("%c|%m%n")));
    HadoopAuditLogger.logAuditProcessStartInit(HadoopAuditLogger.AuditConstants.NN_PROCESS);
    HadoopAuditLogger.logAuditProcessStartInvoke(HadoopAuditLogger.AuditConstants.NN_PROCESS);
    // Outside an RPC call there is nothing to log.
    HadoopAuditLogger.logAuditMessage("getFileInfo", true);
    HadoopAuditLogger.registerShutdownHookForLogging(HadoopAuditLogger.AuditConstants.NN_PROCESS);
  }

  @Test
  public void startAndShutdownEntriesGoToTheAuditLog() throws Exception {
    File out = tmp.newFile("out.txt");
    Process process = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx128m",
        "-cp", System.getProperty("java.class.path"), HadoopAuditLoggerTest.class.getName())
        .redirectErrorStream(true).redirectOutput(out).start();
    assertEquals(0, process.waitFor());
    String name = HadoopAuditLogger.class.getName() + ".audit|";
    List<String> expected = Arrays.asList(
        name + "process=Namenode\toperation=start\tresult=init\t",
        name + "process=Namenode\toperation=start\tugi="
            + UserGroupInformation.getCurrentUser() + "\tresult=invoked\t",
        name + "process=Namenode\toperation=shutdown\tresult=invoked\t");
    List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    lines.removeIf(line -> !line.startsWith(name));
    assertEquals(expected, lines);
  }
}
