/*
 * Checks CachedQueueInfoManager over a CapacityScheduler built by an unstarted RM. A single-queue
 * lookup returns a StaticQueueInfo that is cached and returned as the same object until
 * clearCache. After the scheduler is reinitialised, the cached copy still shows the old capacity.
 * A lookup that includes child queues goes to the scheduler each time.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.impl.StaticQueueInfo;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.junit.Test;

public class TestCachedQueueInfoManager {

  /**
   * Single-queue infos are kept as StaticQueueInfo copies until clearCache, while child and
   * recursive views come from the scheduler each time.
   */
  @Test
  public void testCopiesKeptUntilCleared() throws Exception {
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RM_SCHEDULER, CapacityScheduler.class.getName());
    conf.set("yarn.scheduler.capacity.root.queues", "default");
    conf.set("yarn.scheduler.capacity.root.default.capacity", "100");
    ResourceManager rm = new ResourceManager();
    rm.init(conf);
    try {
      CapacityScheduler cs = (CapacityScheduler) rm.getResourceScheduler();
      CachedQueueInfoManager manager = new CachedQueueInfoManager();
      // init must come before any getQueueInfo call, because it gives the manager its scheduler.
      manager.init(cs);

      QueueInfo cached = manager.getQueueInfo("default", false, false);
      assertTrue(cached instanceof StaticQueueInfo);
      assertEquals("default", cached.getQueueName());
      // A capacity of 100 is reported as the fraction 1.0.
      assertEquals(1.0f, cached.getCapacity(), 0.001f);
      // The same object comes back, so the second call was served from the cache.
      assertSame(cached, manager.getQueueInfo("default", false, false));

      conf.set("yarn.scheduler.capacity.root.queues", "default,b");
      conf.set("yarn.scheduler.capacity.root.default.capacity", "40");
      conf.set("yarn.scheduler.capacity.root.b.capacity", "60");
      // After this, default is configured at 40 out of 100, and a new queue b exists.
      cs.reinitialize(conf, rm.getRMContext());

      // The cached copy still reports 1.0, not 0.4, so the cache is not refreshed by reinitialize.
      assertEquals(1.0f, manager.getQueueInfo("default", false, false).getCapacity(), 0.001f);
      // Asking for child queues bypasses the cache and sees both default and b.
      QueueInfo root = manager.getQueueInfo("root", true, false);
      assertFalse(root instanceof StaticQueueInfo);
      assertEquals(2, root.getChildQueues().size());

      manager.clearCache();
      QueueInfo refreshed = manager.getQueueInfo("default", false, false);
      assertTrue(refreshed instanceof StaticQueueInfo);
      // After clearCache, the copy is rebuilt from the scheduler, so 40 shows as 0.4.
      assertEquals(0.4f, refreshed.getCapacity(), 0.001f);
    } finally {
      rm.stop();
    }
  }
}
