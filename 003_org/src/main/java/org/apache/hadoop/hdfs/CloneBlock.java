/*
 * Copies one block into a new block by asking the datanodes that hold replicas of the source to
 * run copyBlock, trying every replica location at once on a shared pool. cloneBlock submits one
 * CloneBlockTask per source location, and each task calls copyBlock through a per-datanode proxy
 * taken from the CDPs cache. Completion callbacks count successes and failures in cloned and
 * failed under lock and wake the waiting caller. The caller returns as soon as one copy succeeds
 * and fails only after every location has failed; tasks still running are not cancelled.
 */
package org.apache.hadoop.hdfs;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.client.HdfsClientConfigKeys;
import org.apache.hadoop.hdfs.protocol.ClientDatanodeProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.ipc.RPC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloneBlock {
  public static final Logger LOG =
      LoggerFactory.getLogger(CloneBlock.class);

  /**
   * Block whose replica locations are tried; the number of locations sets how many tasks run and
   * how many failures end the wait.
   */
  private LocatedBlock src;
  private LocatedBlock dst;
  /**
   * Byte count passed to every copyBlock call and returned unchanged on success.
   */
  private long length;
  private Configuration dstConf;
  /**
   * Counts completed tasks; written by the callbacks on pool threads and read by cloneBlock, so it
   * is only touched while holding lock.
   */
  private long cloned;
  private long failed;
  private Object lock = new Object();

  /**
   * Shared by all instances. Up to 64 copy tasks run at once; idle threads exit after 60 seconds.
   */
  public static ListeningExecutorService service =
      MoreExecutors.listeningDecorator(newCopyPool());

  /**
   * Core and maximum size are both 64 and the queue is unbounded, so no thread beyond 64 is ever
   * made and extra tasks wait in the queue. Letting core threads time out lets the static pool
   * drop to no threads after 60 idle seconds.
   */
  private static ThreadPoolExecutor newCopyPool() {
    ThreadPoolExecutor pool = new ThreadPoolExecutor(64, 64, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  public CloneBlock(LocatedBlock src, LocatedBlock dst, long length,
      Configuration dstConf) {
    this.src = src;
    this.dst = dst;
    this.length = length;
    this.dstConf = dstConf;
    this.cloned = 0;
    this.failed = 0;
  }

  /**
   * Proxies are created lazily on the first get for a datanode, kept for at most 1024 datanodes,
   * and dropped 5 minutes after last use. Each evicted proxy is closed with RPC.stopProxy.
   */
  public static LoadingCache<DatanodeInfo, ClientDatanodeProtocol> CDPs =
      CacheBuilder.newBuilder()
          .maximumSize(1024)
          .expireAfterAccess(5, TimeUnit.MINUTES)
          .removalListener(
              new RemovalListener<DatanodeInfo, ClientDatanodeProtocol>() {
                @Override
                public void onRemoval(
                    RemovalNotification<DatanodeInfo, ClientDatanodeProtocol> n) {
                  if (n.getValue() != null) {
                    RPC.stopProxy(n.getValue());
                  }
                }
              })
          .build(
              new CacheLoader<DatanodeInfo, ClientDatanodeProtocol>() {
                @Override
                public ClientDatanodeProtocol load(DatanodeInfo dn)
                    throws Exception {
                  // Built from a fresh HdfsConfiguration, not dstConf; the timeout comes from
                  // "ipc.client.connect.timeout", defaulting to 20000.
                  Configuration conf = new HdfsConfiguration();
                  return DFSUtilClient.createClientDatanodeProtocolProxy(dn, conf,
                    conf.getInt("ipc.client.connect.timeout", 20000),
                      conf.getBoolean(
                          HdfsClientConfigKeys.DFS_CLIENT_USE_DN_HOSTNAME,
                          HdfsClientConfigKeys.DFS_CLIENT_USE_DN_HOSTNAME_DEFAULT));
                }
              });

  public long cloneBlock() throws IOException {
    for (int i = 0; i < src.getLocations().length; i++) {
      ListenableFuture<Long> cdp = service.submit(new CloneBlockTask(i));
      Futures.addCallback(cdp, new FutureCallback<Long>() {
        @Override
        public void onSuccess(Long cloned) {
          synchronized (lock) {
            // The callback parameter named cloned hides the field, so the field must be reached
            // through CloneBlock.this.
            CloneBlock.this.cloned += 1;
            lock.notify();
          }
        }

        @Override
        public void onFailure(Throwable thrown) {
          synchronized (lock) {
            CloneBlock.this.failed += 1;
            lock.notify();
          }
        }
      });
    }

    // Wait until one replica has been copied or all of them have failed
    synchronized (lock) {
      // With 3 locations where the first two fail and the third succeeds, the loop exits once
      // cloned becomes 1. If all 3 fail, failed reaches 3 and control falls through to the
      // exception. With no locations the loop never runs, cloned stays 0, and the call throws.
      while (cloned == 0 && failed < src.getLocations().length) {
        try {
          lock.wait();
        } catch (Exception e) {
          // An interrupted wait ends the clone with an IOException.
          throw new IOException(e.getCause());
        }
      }

      if (cloned > 0) {
        // Returns the requested length, not the value reported by copyBlock.
        return length;
      }
    }

    throw new IOException("Clone " + src + " to " + dst + " failed.");
  }

  public class CloneBlockTask implements Callable<Long> {
    private int idx;

    public CloneBlockTask(int idx) {
      this.idx = idx;
    }

    @Override
    public Long call() throws Exception {
      // If creating the proxy fails, CDPs.get throws outside the try, so nothing is logged here,
      // but the future still fails and onFailure counts it.
      ClientDatanodeProtocol srcCDP = CDPs.get(CloneBlock.this.src.getLocations()[idx]);
      try {
        return new Long(srcCDP.copyBlock(
            CloneBlock.this.src.getBlock(),
            CloneBlock.this.dst.getBlock(),
            CloneBlock.this.length,
            CloneBlock.this.src.getBlockToken(),
            CloneBlock.this.dst.getBlockToken()));
      } catch (Exception e) {
        LOG.error("Exception in fast copy", e);
        // Rethrowing makes the future fail, so onFailure increments failed.
        throw e;
      }
    }
  }
}
