/*
 * Starts a mini HBase cluster and checks that RSRegionServerTracker, watching ZooKeeper through
 * its own watcher, lists a region server by both host name and IP address while it is up. It then
 * checks that the server is dropped once it stops and listed again after a new server starts on
 * the same host.
 */
package org.apache.hadoop.hbase.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.master.HMaster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RSRegionServerTrackerTest {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  @Test
  public void tracksHostNamesAndIpsAsServersRegisterAndGo() throws Exception {
    MiniHBaseCluster cluster = UTIL.getMiniHBaseCluster();
    HMaster master = cluster.getMaster();
    String host = cluster.getRegionServer(0).getServerName().getHostname();
    // The address the host name resolves to, the second form the tracker is expected to hold.
    String ip = InetAddress.getByName(host).getHostAddress();
    try (ZKWatcher zkw = new ZKWatcher(UTIL.getConfiguration(), "tracker", master)) {
      RSRegionServerTracker tracker = new RSRegionServerTracker(zkw, master);
      // Must run before contains can report anything.
      tracker.start();
      assertTrue(tracker.contains(host));
      assertTrue(tracker.contains(ip));

      cluster.stopRegionServer(0);
      cluster.waitOnRegionServer(0);
      // Removal arrives through ZooKeeper, so this waits up to 30 s instead of checking at once.
      UTIL.waitFor(30000, () -> tracker.getOnlineServers().isEmpty());

      cluster.startRegionServer();
      UTIL.waitFor(30000, () -> tracker.contains(host) && tracker.contains(ip));
      // Host and IP make two entries, unless the host name is itself the IP string, which leaves
      // one.
      assertEquals(host.equals(ip) ? 1 : 2, tracker.getOnlineServers().size());
    }
  }
}
