/*
 * Serves flat queue lookups from a Guava loading cache of StaticQueueInfo snapshots built from the
 * scheduler. Lookups that ask for child queues or recursion go straight to the scheduler. init
 * must set the scheduler before any lookup, because both the loader and the direct path call it.
 * clearCache drops every snapshot, so the next lookup reloads from the scheduler.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.impl.StaticQueueInfo;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.YarnScheduler;

public class CachedQueueInfoManager {
  private static final Log LOG =
      LogFactory.getLog(CachedQueueInfoManager.class);

  private YarnScheduler scheduler;

  public void init(YarnScheduler scheduler) {
    this.scheduler = scheduler;
  }

  CacheLoader<String, QueueInfo> loader
      = new CacheLoader<String, QueueInfo>() {
    // Runs on a cache miss with both flags false, so cached entries never carry child queues; the
    // result is wrapped in StaticQueueInfo before it is stored.
    @Override public QueueInfo load(String queueName) throws IOException {
      QueueInfo queueInfo = CachedQueueInfoManager.this.scheduler.getQueueInfo(
          queueName, false, false);

      return new StaticQueueInfo(queueInfo);
    }
  };

  /**
   * No expiry or size bound is set, so entries stay until clearCache runs.
   */
  LoadingCache<String, QueueInfo> cache
      = CacheBuilder.newBuilder().concurrencyLevel(100).build(loader);

  public QueueInfo getQueueInfo(String queueName,
                                boolean includeChildQueues,
                                boolean recursive)
      throws IOException {

    // Child or recursive views skip the cache because only the flat view is stored.
    if(includeChildQueues || recursive) {
      return scheduler.getQueueInfo(queueName, includeChildQueues, recursive);
    }

    try {
      return cache.get(queueName);
    } catch (ExecutionException e) {
      // A failing load falls back to one uncached call with the same flat arguments, so an error
      // from that call reaches the caller.
      LOG.warn("Exception in cache query ", e);
      // Use non-cache method
      return scheduler
          .getQueueInfo(queueName, false, false);
    }
  }

  public void clearCache() {
    // invalidateAll discards the entries and cleanUp then runs Guava's pending maintenance at
    // once.
    cache.invalidateAll();
    cache.cleanUp();
  }

}
