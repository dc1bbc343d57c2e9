package org.apache.hadoop.hbase.zookeeper;

import java.util.function.Function;

import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;

/**
 * Singleton tracker for the quota alarm state kept in ZooKeeper.
 *
 */
@InterfaceAudience.Private
public final class ZKQuotaTracker extends ZKNodeTracker {
  /**
   * The shared instance is set only by the first successful create(); create() is not
   * synchronized.
   */
  private static ZKQuotaTracker zkQuotaTracker = null;

  /**
   * Constructs a new <code>ZKQuotaTracker</code>.
   *
   * @param watcher reference to the {@link org.apache.hadoop.hbase.zookeeper.ZKWatcher}
   *                which also contains configuration and constraints information
   * @param abortable used to abort if a fatal error occurs
   */
  private ZKQuotaTracker(ZKWatcher watcher, final Abortable abortable) {
    super(watcher, watcher.getZNodePaths().quotaAlarm, abortable);
  }

  public boolean isQuotaFull() {
    byte[] data = super.getData(false);
    // A missing or unreadable node reads as not full; otherwise Boolean.valueOf gives true only
    // for "true", ignoring case.
    if(data != null) {
      return getQuotaFlag(data, Boolean::valueOf);
    }
    return false;
  }

  private <T> T getQuotaFlag(byte[] data, Function<String, T> actionIfSpaceQuotaExceeded) {
    return this.<T>get(data, b -> actionIfSpaceQuotaExceeded.apply(Bytes.toString(b)));
  }

  private <T> T get(byte[] data, Function<byte[], T> action) {
    return action.apply(data);
  }

  public static ZKQuotaTracker create(ZKWatcher watcher, Abortable abortable) throws
    KeeperException {
    if (null == zkQuotaTracker) {
      // The node is seeded with "false" only if it is absent, so an existing alarm value is kept.
      ZKUtil.createNodeIfNotExistsAndWatch(watcher, watcher.getZNodePaths().quotaAlarm,
        Bytes.toBytes("false"));
      zkQuotaTracker = new ZKQuotaTracker(watcher, abortable);
      zkQuotaTracker.start();
    }
    return zkQuotaTracker;
  }

  /**
   * Returns null until create() has run.
   */
  public static ZKQuotaTracker getInstance() {
    return zkQuotaTracker;
  }
}
