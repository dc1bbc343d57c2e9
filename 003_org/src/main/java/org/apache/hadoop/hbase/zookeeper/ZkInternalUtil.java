package org.apache.hadoop.hbase.zookeeper;

import java.io.IOException;

import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ZkInternalUtil {
  private static final Logger LOG = LoggerFactory.getLogger(ZkInternalUtil.class);

  /**
   * check whether the upgrade state znode exists in zookeeper.
   * @return true if the upgrade state znode exists in zookeeper
   * @throws IOException when exception happens during fetching the upgradestate status
   */

  public static boolean isUpgradingCluster(ZKWatcher zkw) throws IOException {
    int exists = -1;
    try {
      // checkExists returns -1 when the znode is absent, so any other value means the upgrade
      // marker exists.
      exists = ZKUtil.checkExists(zkw, zkw.getZNodePaths().upgradeStateZnode);
      return (exists != -1) ? true : false;
    } catch (KeeperException e) {
      LOG.error("upgrade state fetching failed.", e);
      throw new IOException("upgrade state fetching failed.", e);
    }
  }
}
