/*
 * Tests three UpgradeUtil commands and its usage message end to end. setUp starts a mini cluster,
 * writes its ZooKeeper settings into an hbase-site.xml and creates tables that the commands should
 * or should not list. Each test calls run, which launches a separate java process with that conf
 * folder put first on the classpath and returns its exit code, standard output and standard error
 * as strings; the test then checks those or the files and znodes the command wrote or removed. The
 * cluster, tables and temporary folder are made once and shared by all tests.
 */
package org.apache.hadoop.hbase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.CoprocessorDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the UpgradeUtil commands as a user does, in their own JVM, against a mini cluster whose
 * ZooKeeper address is given by an hbase-site.xml on the command's classpath.
 */
public class UpgradeUtilTest {
  /**
   * A coprocessor class on the test classpath, used both with and without a jar path.
   */
  private static final String CP_CLASS =
      "org.apache.hadoop.hbase.coprocessor.MultiRowMutationEndpoint";
  /**
   * Expected output lines end with the platform's separator, so the checks build them with it.
   */
  private static final String NL = System.lineSeparator();
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  private static File confDir;
  private static String jarPath;

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
    // false leaves out the default resources, so the written file holds only the three ZooKeeper
    // keys copied below.
    Configuration site = new Configuration(false);
    for (String key : new String[] { HConstants.ZOOKEEPER_QUORUM,
        HConstants.ZOOKEEPER_CLIENT_PORT, HConstants.ZOOKEEPER_ZNODE_PARENT }) {
      // Quorum, client port and parent znode together let a new process find the mini cluster.
      site.set(key, UTIL.getConfiguration().get(key));
    }
    confDir = TMP.newFolder("conf");
    try (OutputStream out = new FileOutputStream(new File(confDir, "hbase-site.xml"))) {
      // The child process finds this file only because run puts confDir on its classpath.
      site.writeXml(out);
    }
    File jar = TMP.newFile("cp.jar");
    // An empty jar with just a manifest; only its URI matters, as the jar path the listing must
    // print.
    new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
    jarPath = jar.toURI().toString();

    Admin admin = UTIL.getAdmin();
    byte[] family = Bytes.toBytes("f");
    // coprocessor from a jar path, and one from the classpath that is not listed
    admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("cp_jar"))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family))
        .setCoprocessor(CoprocessorDescriptorBuilder.newBuilder(CP_CLASS).setJarPath(jarPath)
            .build()).build());
    admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("cp_classpath"))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family)).setCoprocessor(CP_CLASS)
        .build());
    // the time tiered policy is not served: its regions stay closed
    String key = "hbase.hstore.defaultengine.compactionpolicy.class";
    // The constant from UpgradeUtil is used so the tables carry exactly the class name the command
    // looks for.
    String ttc = UpgradeUtil.TIME_TIERED_COMPACTION_POLICY_CLASS_NAME;
    // Here the policy is set on the table's own values.
    disabledTable(admin, TableDescriptorBuilder.newBuilder(TableName.valueOf("ttc_table"))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family)).setValue(key, ttc).build());
    // Here the policy is set only in the configuration of family g, so the command must also look
    // at families.
    disabledTable(admin, TableDescriptorBuilder.newBuilder(TableName.valueOf("ttc_family"))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("g"))
            .setConfiguration(key, ttc).build()).build());
    // A different policy under the same key, which must not be listed.
    admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("other_policy"))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family))
        .setValue(key, "org.apache.hadoop.hbase.regionserver.compactions.RatioBasedCompactionPolicy")
        .build());
  }

  /**
   * The table is created and disabled with a plain family first, and only then given the
   * descriptor with the policy, so its regions never open under that policy.
   */
  private static void disabledTable(Admin admin, TableDescriptor td) throws Exception {
    admin.createTable(TableDescriptorBuilder.newBuilder(td.getTableName())
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build());
    admin.disableTable(td.getTableName());
    admin.modifyTable(td);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /** Runs UpgradeUtil in its own JVM; returns exit code, standard output and error. */
  private static String[] run(boolean withConf, String... args) throws Exception {
    // New empty files take the child's output and are read back once it exits.
    File out = TMP.newFile();
    File err = TMP.newFile();
    String cp = System.getProperty("java.class.path");
    // Four slots come before the arguments (java, -cp, the classpath and the main class), so three
    // arguments give a command of seven parts.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    // Without confDir the child sees no hbase-site.xml from this test.
    cmd[2] = withConf ? confDir + File.pathSeparator + cp : cp;
    cmd[3] = UpgradeUtil.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Blocks until the child exits; its output goes to files rather than pipes, so a full pipe
    // buffer cannot stall it.
    int code = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start().waitFor();
    // Index 0 holds the exit code as text, 1 the standard output and 2 the standard error.
    return new String[] { String.valueOf(code), read(out), read(err) };
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void listsCoprocessorsWithJarPathToConsoleOrFile() throws Exception {
    // One line per coprocessor: table, class and jar path, separated by a comma and a space.
    String line = "cp_jar, " + CP_CLASS + ", " + jarPath + NL;
    String[] console = run(true, "listTableCoprocessors");
    assertTrue(console[1], console[1].contains(line));
    // The classpath coprocessor has no jar path and so is left out.
    assertFalse(console[1], console[1].contains("cp_classpath"));

    File file = new File(TMP.getRoot(), "cp.txt");
    run(true, "listTableCoprocessors", "-f", file.getPath());
    // With -f the file holds exactly that one line.
    assertEquals(line, read(file));
    // an existing file is not overwritten
    Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
    run(true, "listTableCoprocessors", "-f", file.getPath());
    // The second run must leave the file as it was.
    assertEquals("old", read(file));
  }

  @Test
  public void listsTablesWithTimeTieredCompactionToConsoleOrFile() throws Exception {
    String[] console = run(true, "listTableWithTimeTieredCompaction");
    assertTrue(console[1], console[1].contains("ttc_table" + NL));
    assertTrue(console[1], console[1].contains("ttc_family" + NL));
    assertFalse(console[1], console[1].contains("other_policy"));
    // ttc_table and ttc_family are counted; other_policy is not.
    assertTrue(console[1], console[1].contains("Found 2 table(s)"));

    File file = new File(TMP.getRoot(), "ttc.txt");
    String[] toFile = run(true, "listTableWithTimeTieredCompaction", "-f", file.getPath());
    // With -f the count still goes to standard output, but the table names do not.
    assertTrue(toFile[1], toFile[1].contains("Found 2 table(s)"));
    assertFalse(toFile[1], toFile[1].contains("ttc_table"));
    String listed = read(file);
    assertTrue(listed, listed.contains("ttc_table" + NL) && listed.contains("ttc_family" + NL));
    // Exactly two names, one per line.
    assertEquals(2, listed.split(NL).length);
  }

  @Test
  public void cleansUpTableStateZNode() throws Exception {
    ZKWatcher zkw = UTIL.getZooKeeperWatcher();
    // The table znode path under the cluster's parent znode, as the configuration gives it.
    String tableZNode = new ZNodePaths(UTIL.getConfiguration()).tableZNode;
    ZKUtil.createWithParents(zkw, ZNodePaths.joinZNode(tableZNode, "t1"), Bytes.toBytes("ENABLED"));
    // ns:t2 gets a child, so the command must delete recursively.
    ZKUtil.createWithParents(zkw, ZNodePaths.joinZNode(tableZNode, "ns:t2"));
    ZKUtil.createWithParents(zkw, ZNodePaths.joinZNode(ZNodePaths.joinZNode(tableZNode, "ns:t2"),
        "child"));

    assertEquals("0", run(true, "cleanUpTableStateZNode")[0]);
    // checkExists returns -1 for a missing znode, so the whole table znode, children included,
    // must be gone.
    assertEquals(-1, ZKUtil.checkExists(zkw, tableZNode));
    // The region server znode must survive, so only the table subtree may be removed.
    assertTrue(ZKUtil.checkExists(zkw, zkw.getZNodePaths().rsZNode) != -1);
  }

  @Test
  public void wrongCommandPrintsUsage() throws Exception {
    // The command is unknown, so it is expected to exit with 1 and print its usage, naming the
    // commands, to standard error without needing any cluster settings.
    String[] result = run(false, "noSuchCommand");
    assertEquals("1", result[0]);
    assertTrue(result[2], result[2].contains(
        "Usage: hbase org.apache.hadoop.hbase.util.UpgradeUtil [options]"));
    assertTrue(result[2], result[2].contains("listTableWithTimeTieredCompaction"));
  }
}
