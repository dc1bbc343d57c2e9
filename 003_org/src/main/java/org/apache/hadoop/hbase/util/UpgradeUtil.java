/*
 * Runs one cluster maintenance action per command-line invocation: clearing table-state and
 * per-peer tableCFs znodes in ZooKeeper, dropping tableCFs maps from replication peer configs,
 * deleting region state cells from META, or listing tables that use jar-path coprocessors or
 * TimeTieredCompactionPolicy. main reads the first argument, builds a Configuration, and for every
 * ZooKeeper-backed action opens a ZKWatcher for the duration of that one call. The listing paths
 * build a StringBuffer from table descriptors and hand it to dumpToConsoleOrFile, which writes to
 * stdout or to the file named by filePath. Cleanup methods report success as a boolean and log
 * failures rather than throwing.
 */
package org.apache.hadoop.hbase.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.CoprocessorDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.replication.ReplicationException;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.ReplicationPeerStorage;
import org.apache.hadoop.hbase.replication.ReplicationStorageFactory;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hbase.thirdparty.com.google.common.annotations.VisibleForTesting;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.yetus.audience.InterfaceStability;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command-line tool to assist around an HBase upgrade: it cleans up leftover
 * state in ZooKeeper and META and lists tables that need attention.
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
public class UpgradeUtil {
  /**
   * Configuration key for the last path segment of a peer's tableCFs znode;
   * TABLE_CFS_ZNODE_DEFAULT supplies the segment when the key is unset.
   */
  private static final String TABLE_CFS_ZNODE = "zookeeper.znode.replication.peers.tableCFs";
  private static final String TABLE_CFS_ZNODE_DEFAULT = "tableCFs";
  private static final Logger LOG = LoggerFactory.getLogger(UpgradeUtil.class);
  /**
   * Platform line separator that ends every line of listing output.
   */
  private static final String LINE_SEPERATOR = System.getProperty("line.separator");
  protected static final String TIME_TIERED_COMPACTION_POLICY_CLASS_NAME =
      "org.apache.hadoop.hbase.regionserver.compactions.TimeTieredCompactionPolicy";
  private final Configuration conf;
  private final ZKWatcher zookeeper;
  private final ReplicationPeerStorage peerStorage;
  /**
   * Output target for the listing commands; main sets it only from a "-f <path>" pair, and null or
   * empty means stdout.
   */
  private String filePath = null;
  /**
   * Incremented once per matching table by getTablesWithTTC and printed afterwards; it is instance
   * state, so it keeps growing across repeated calls on the same object.
   */
  private int tableCounter = 0;

  /**
   * Full constructor; the ZooKeeper cleanup and peer-config methods need it because they use both
   * zookeeper and peerStorage.
   */
  public UpgradeUtil(ZKWatcher zookeeper, Configuration conf) {
    this.zookeeper = zookeeper;
    this.conf = conf;
    this.peerStorage = ReplicationStorageFactory.getReplicationPeerStorage(zookeeper, conf);
  }

  /**
   * Leaves zookeeper and peerStorage null, so only methods that go through conf and an Admin (the
   * listing methods and deleteRegionStatesFromMeta) can run on an instance built this way.
   */
  @VisibleForTesting
  public UpgradeUtil(Configuration conf) {
    this.zookeeper = null;
    this.conf = conf;
    this.peerStorage = null;
  }

  @VisibleForTesting
  protected String getTableCFsNode(String peerId) {
    String replicationZNode =
        ZNodePaths.joinZNode(this.zookeeper.getZNodePaths().baseZNode,
          this.conf.get("zookeeper.znode.replication", "replication"));
    String peersZNode =
        ZNodePaths.joinZNode(replicationZNode,
          this.conf.get("zookeeper.znode.replication.peers", "peers"));
    return ZNodePaths.joinZNode(peersZNode, ZNodePaths.joinZNode(peerId,
      this.conf.get(TABLE_CFS_ZNODE, TABLE_CFS_ZNODE_DEFAULT)));
  }

  private static void printUsageAndExit() {
    // printf emits no newline, so the next println continues on the same line.
    System.err.printf("Usage: hbase org.apache.hadoop.hbase.util.UpgradeUtil [options]");
    System.err.println(" where [options] are:");
    System.err.println("  -h|-help      Show this help and exit.");
    System.err.println("  cleanUpTableStateZNode               "
        + "Cleans up Table States from ZK after upgrade complete.");
    System.err.println("  cleanUpTableCFsZNode                 "
        + "Cleans up TableCFs from ZK after upgrade complete.");
    System.err.println("  deleteTableCFsFromPeerConfig         "
        + "Removes table-cfs from replication peer config. "
        + "Can use after downgrading a partially upgraded cluster.");
    System.err.println("  deleteRegionStatesFromMeta           "
        + "Deletes Region states from META for all the Tables. "
        + "Can use after downgrading a partially upgraded cluster.");
    System.err.println("  listTableCoprocessors                "
        + "Prints the details of the coprocessor(s) from each table which has "
        + "dynamic jar path configured. Option [-f] can be used to redirect the output to a file. "
        + "Format: Table,Coprocessor,Path");
    System.err.println("  Usage: hbase org.apache.hadoop.hbase.util.UpgradeUtil listTableCoprocessors -f <filepath>");
    System.err.println("  listTableWithTimeTieredCompaction    "
        + "Prints the table(s) which have TimeTieredCompactionPolicy configured. "
        + "Option [-f] can be used to redirect the output to a file.");
    System.err.println("  Usage: hbase org.apache.hadoop.hbase.util.UpgradeUtil listTableWithTimeTieredCompaction -f <filepath>");
    System.err.println();
    // Exits with status 1 even when help was asked for explicitly.
    System.exit(1);
  }

  /**
   * Deletes the table znode's children first and then the node itself; the first KeeperException
   * stops the sequence and yields false, leaving any already-deleted children gone.
   */
  public boolean cleanUpTableStateZNode() {
    ZNodePaths zNodePaths = new ZNodePaths(conf);
    try {
      ZKUtil.deleteChildrenRecursively(this.zookeeper, zNodePaths.tableZNode);
      LOG.info("All the children of {} deleted successfully",
        zNodePaths.tableZNode);
      ZKUtil.deleteNode(this.zookeeper, zNodePaths.tableZNode);
      LOG.info("{} Znode deleted successfully", zNodePaths.tableZNode);
    } catch (KeeperException e) {
      LOG.error("NOTICE!! Failed to clean the tableCFs ZNode.", e);
      return false;
    }
    return true;
  }

  /**
   * Clean up the TableCFs Znodes from ZooKeeper
   */
  public boolean cleanUpTableCFsZNode() {
    try {
      for (String peerId : this.peerStorage.listPeerIds()) {
        String tableCFsNode = getTableCFsNode(peerId);
        try {
          // checkExists returns -1 for a missing node, so peers without a tableCFs znode are
          // skipped rather than treated as failures.
          if (ZKUtil.checkExists(this.zookeeper, tableCFsNode) != -1) {
            ZKUtil.deleteNode(this.zookeeper, tableCFsNode);
            LOG.debug("{} node deleted successfully", tableCFsNode);
          }
        } catch (KeeperException e) {
          // Returning here abandons the remaining peers; nodes deleted for earlier peers stay
          // deleted.
          LOG.error("NOTICE!! Delete tablecfs failed for peerId=" + peerId, e);
          return false;
        }
      }
      LOG.info("TableCFs znodes deleted successfully for all peers");
    } catch (ReplicationException e) {
      LOG.error("NOTICE!! Delete tablecfs failed", e);
      return false;
    }
    return true;
  }

  public boolean deleteTableCFsFromPeerConfig() {
    try {
      for (String peerId : this.peerStorage.listPeerIds()) {
        ReplicationPeerConfig rpc = this.peerStorage.getPeerConfig(peerId);
        // Peers with no map or an empty map are left untouched, so running this twice causes no
        // further writes.
        if (rpc.getTableCFsMap() == null || rpc.getTableCFsMap().isEmpty()) {
          continue;
        }

        LOG.info("Deleting table ColumnFamilies from peer Config");
        // Clearing the map locally has no effect until updatePeerConfig stores the modified config
        // back for this peer.
        rpc.setTableCFsMap(null);
        this.peerStorage.updatePeerConfig(peerId, rpc);
      }
    } catch (ReplicationException e) {
      LOG.error("NOTICE!! Delete tablecfs from PeerConfig failed", e);
      return false;
    }
    return true;
  }

  public boolean deleteRegionStatesFromMeta() {
    try (Connection conn = ConnectionFactory.createConnection(conf);
        Admin admin = conn.getAdmin()) {

      // The true flag includes system tables, so their regions also get their state cells removed.
      TableName[] tableNames = admin.listTableNames((Pattern) null, true);
      ArrayList<Delete> deleteList = new ArrayList<Delete>();
      for (TableName table : tableNames) {
        List<RegionInfo> regions = admin.getRegions(table);
        for (RegionInfo region : regions) {
          Delete delete = new Delete(region.getRegionName());
          // addColumns removes every version of the state cell, not just the newest, in the
          // catalog family of each region's META row.
          delete.addColumns(HConstants.CATALOG_FAMILY, HConstants.STATE_QUALIFIER);
          deleteList.add(delete);
        }
      }
      // All deletes are sent in one batch only after every table's regions are collected, so a
      // failure while listing regions deletes nothing.
      try (Table metaTable = MetaTableAccessor.getMetaHTable(conn)) {
        metaTable.delete(deleteList);
      }
      LOG.info("Table States deleted successfully from meta for all the tables");
    } catch (IOException e) {
      LOG.error("NOTICE!! Delete table State from META failed", e);
      return false;
    }
    return true;
  }
  
  /**
   * Opens a connection just for this listing and closes it afterwards; I/O failures are logged,
   * not propagated.
   */
  public void listTableCoprocessors() {
    try (Connection conn = ConnectionFactory.createConnection(conf);
        Admin admin = conn.getAdmin()) {
      listTableCoprocessors(admin);
    } catch (IOException e) {
      LOG.error("Exception occured while listing Coprocessors.", e);
    }
  }
  
  @VisibleForTesting
  public void listTableCoprocessors(Admin admin) {
    try {
      // A FileAlreadyExistsException from the output step is also an IOException and ends up in
      // this log.
      StringBuffer tableCPDetails = getTableCPDetails(admin);
      dumpToConsoleOrFile(tableCPDetails);
    } catch (IOException e) {
      LOG.error("Exception occured while listing Coprocessors.", e);
    }
  }

  @VisibleForTesting
  public StringBuffer getTableCPDetails(Admin admin) throws IOException {
    List<TableDescriptor> tableDescriptors = admin.listTableDescriptors();
    StringBuffer stringBuffer = new StringBuffer();
    for (TableDescriptor tableDescriptor : tableDescriptors) {
      Collection<CoprocessorDescriptor> coprocessorDescriptors =
          tableDescriptor.getCoprocessorDescriptors();
      for (CoprocessorDescriptor coprocessorDescriptor : coprocessorDescriptors) {
        // Only coprocessors loaded from a jar path are listed
        if (!coprocessorDescriptor.getJarPath().isPresent()) {
          continue;
        }
        stringBuffer.append(tableDescriptor.getTableName().getNameAsString() + ", "
            + coprocessorDescriptor.getClassName() + ", "
            + coprocessorDescriptor.getJarPath().get() + LINE_SEPERATOR);
      }
    }
    return stringBuffer;
  }

  /**
   * Opens and closes its own connection around the Admin-based variant below.
   */
  public void listTableWithTimeTieredCompaction() {
    try (Connection conn = ConnectionFactory.createConnection(conf);
        Admin admin = conn.getAdmin()) {
      listTableWithTimeTieredCompaction(admin);
    } catch (IOException e) {
      LOG.error("Exception occurred while listing Tables with TimeTieredCompactionPolicy configured.", e);
    }
  }

  public void listTableWithTimeTieredCompaction(Admin admin) {
    try {
      dumpToConsoleOrFile(getTablesWithTTC(admin));
      // The count printed is the running tableCounter total, which matches this listing only when
      // the instance has not listed before.
      System.out.println("Found " + tableCounter + " table(s)");
    } catch (IOException e) {
      LOG.error("Exception occurred while listing Tables with TimeTieredCompactionPolicy configured.", e);
    }
  }

  private void dumpToConsoleOrFile(StringBuffer tables) throws IOException {
    // Falls back to stdout when no path was given or the path is empty.
    if (null != filePath && !filePath.isEmpty()) {
      File file = getOrCreateFile();

      try (FileWriter fileWriter = new FileWriter(file)) {
        fileWriter.write(tables.toString());
      }
    } else {
      System.out.print(tables.toString());
    }
  }

  private File getOrCreateFile() throws IOException {
    File file = new File(filePath);
    // createNewFile returns false when the path already exists, so an existing file is never
    // overwritten; the listing is then abandoned with an exception.
    if(!file.createNewFile()) {
      throw new FileAlreadyExistsException(filePath, null, "File already exists");
    }
    return file;
  }

  @VisibleForTesting
  protected StringBuffer getTablesWithTTC(Admin admin) throws IOException {
    StringBuffer stringBuffer = new StringBuffer();
    for (TableDescriptor td : admin.listTableDescriptors()) {
      if (TIME_TIERED_COMPACTION_POLICY_CLASS_NAME.equals(td.getValue("hbase.hstore.defaultengine.compactionpolicy.class"))) {
        stringBuffer.append(td.getTableName().getNameAsString() + LINE_SEPERATOR);
        tableCounter++;
      }
      else {
        for (ColumnFamilyDescriptor cfd : td.getColumnFamilies()) {
          if (TIME_TIERED_COMPACTION_POLICY_CLASS_NAME.equals(cfd.getConfigurationValue("hbase.hstore.defaultengine.compactionpolicy.class"))) {
            stringBuffer.append(td.getTableName().getNameAsString() + LINE_SEPERATOR);
            tableCounter++;
            break;
          }
        }
      }
    }
    return stringBuffer;
  }

  public static void main(String args[]) throws Exception {
    // With no arguments the usage message exits the JVM, so args[0] below is never read on an
    // empty array.
    if (args.length < 1) {
      printUsageAndExit();
    }

    switch (args[0]) {
    case "-help":
    case "-h":
      printUsageAndExit();
      break;
      
    case "cleanUpTableStateZNode":
      Configuration conf = HBaseConfiguration.create();
      // Try-with-resources closes the ZooKeeper watcher once the single action finishes; the cases
      // below follow the same pattern.
      try (ZKWatcher zkw = new ZKWatcher(conf, "UpgradeUtil", null)) {
        UpgradeUtil tableCFsUpdater = new UpgradeUtil(zkw, conf);
        tableCFsUpdater.cleanUpTableStateZNode();
      }
      break;

    case "cleanUpTableCFsZNode":
      conf = HBaseConfiguration.create();
      try (ZKWatcher zkw = new ZKWatcher(conf, "UpgradeUtil", null)) {
        UpgradeUtil tableCFsUpdater = new UpgradeUtil(zkw, conf);
        tableCFsUpdater.cleanUpTableCFsZNode();
      }
      break;

    case "deleteTableCFsFromPeerConfig":
      conf = HBaseConfiguration.create();
      try (ZKWatcher zkw = new ZKWatcher(conf, "UpgradeUtil", null)) {
        UpgradeUtil tableCFsUpdater = new UpgradeUtil(zkw, conf);
        tableCFsUpdater.deleteTableCFsFromPeerConfig();
      }
      break;

    case "deleteRegionStatesFromMeta":
      conf = HBaseConfiguration.create();
      try (ZKWatcher zkw = new ZKWatcher(conf, "UpgradeUtil", null)) {
        UpgradeUtil tableCFsUpdater = new UpgradeUtil(zkw, conf);
        tableCFsUpdater.deleteRegionStatesFromMeta();
      }
      break;

    case "listTableCoprocessors":
      conf = HBaseConfiguration.create();
      try (ZKWatcher zkw = new ZKWatcher(conf, "UpgradeUtil", null)) {
        UpgradeUtil tableCFsUpdater = new UpgradeUtil(zkw, conf);
        // The output file is honored only when exactly three arguments are given with "-f" second;
        // other trailing arguments are silently ignored.
        if (args.length == 3 && args[1].equals("-f")) {
          tableCFsUpdater.filePath= args[2];
        }
        tableCFsUpdater.listTableCoprocessors();
      }
      break;

    case "listTableWithTimeTieredCompaction":
      conf = HBaseConfiguration.create();
      // This command needs no ZooKeeper watcher, so it uses the configuration-only constructor.
      UpgradeUtil upgradeUtil = new UpgradeUtil(conf);

      if (args.length == 3 && args[1].equals("-f")) {
        upgradeUtil.filePath = args[2];
      }
      upgradeUtil.listTableWithTimeTieredCompaction();
      break;

    default:
      // Any unrecognized command prints usage and exits with status 1.
      printUsageAndExit();
    }
  }
}
