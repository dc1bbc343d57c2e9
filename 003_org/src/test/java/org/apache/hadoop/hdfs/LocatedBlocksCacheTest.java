/*
 * Checks LocatedBlocksCache against a one-datanode mini HDFS. Only paths matching the configured
 * pattern are cached, a lookup inside a cached range does not reach the namenode, a located
 * listing fills the cache in the background, and invalidation and expiry remove entries. Files
 * still open, and reads past a cached block, go to the namenode. A proxy around the real namenode
 * protocol counts getBlockLocations calls, which is how the test tells hits from misses.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's block-location cache in front of a mini HDFS namenode.
 */
public class LocatedBlocksCacheTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void cachesMatchingPathsUntilInvalidatedOrExpired() throws Exception {
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(new Configuration(), tmp.newFolder("dfs"))
        .numDataNodes(1).build();
    try {
      DistributedFileSystem fs = cluster.getFileSystem();
      for (String file : new String[] {"/hot/a", "/hot/d/b", "/cold/c"}) {
        DFSTestUtil.writeFile(fs, new Path(file), "data of " + file);
      }
      final ClientProtocol real = fs.getClient().getNamenode();
      final AtomicInteger lookups = new AtomicInteger();
      // Every call is passed on to the real namenode; only getBlockLocations is counted.
      ClientProtocol namenode = (ClientProtocol) Proxy.newProxyInstance(
          ClientProtocol.class.getClassLoader(), new Class<?>[] {ClientProtocol.class},
          (proxy, method, args) -> {
            if (method.getName().equals("getBlockLocations")) {
              lookups.incrementAndGet();
            }
            try {
              return method.invoke(real, args);
            } catch (InvocationTargetException e) {
              // The target's own exception is rethrown so callers see it instead of the reflection
              // wrapper.
              throw e.getCause();
            }
          });

      Configuration conf = new Configuration();
      conf.set("dfs.client.metadata.cache.pattern", "/hot/.*");
      // Entries live 2 s, which the final sleep relies on.
      conf.set("dfs.client.metadata.cache.expiry.sec", "2");
      LocatedBlocksCache cache = new LocatedBlocksCache(conf);

      LocatedBlocks blocks = cache.get("/hot/a", 0, 4, namenode);
      // Offset 3 with length 4 lies inside what the first lookup returned, so the same object
      // comes back and the count stays at 1.
      assertSame(blocks, cache.get("/hot/a", 3, 4, namenode));
      assertEquals(1, lookups.get());
      cache.get("/cold/c", 0, 4, namenode);
      cache.get("/cold/c", 0, 4, namenode);
      // Paths outside /hot/.* are never cached, so two more lookups raise the count from 1 to 3.
      assertEquals(3, lookups.get());
      assertFalse(cache.isCached("/cold/c"));

      // A located listing fills the cache in the background.
      cache.updateCache("/hot/d", namenode.getListing("/hot/d", HdfsFileStatus.EMPTY_NAME, true));
      // Polls up to 50 times at 100 ms, 5 s in all, since the fill runs in the background.
      for (int i = 0; i < 50 && !cache.isCached("/hot/d/b"); i++) {
        Thread.sleep(100);
      }
      assertTrue(cache.isCached("/hot/d/b"));

      cache.invalidate("/hot/d", true);
      assertFalse(cache.isCached("/hot/d/b"));
      // Invalidating /hot/d must leave the unrelated /hot/a cached.
      assertTrue(cache.isCached("/hot/a"));
      // "/hot" itself does not match "/hot/.*", yet its recursive invalidation drops the entries below it.
      cache.invalidate("/hot", true);
      assertFalse(cache.isCached("/hot/a"));
      // Caches /hot/a again so the expiry check at the end has an entry to watch expire.
      cache.get("/hot/a", 0, 4, namenode);

      // A file still being written is never cached.
      try (FSDataOutputStream out = fs.create(new Path("/hot/open"))) {
        out.write(new byte[10]);
        out.hflush();
        cache.get("/hot/open", 0, 10, namenode);
        assertFalse(cache.isCached("/hot/open"));
      }

      // Only the first of three blocks is cached, so an offset where it ends asks the namenode again;
      // past the end of the file no blocks come back and nothing is cached.
      long block = 1L << 20;
      // A file of three 1 MiB blocks with a single replica.
      DFSTestUtil.createFile(fs, new Path("/hot/big"), 1024, 3 * block, block, (short) 1, 0L);
      assertEquals(1, cache.get("/hot/big", 0, block, namenode).locatedBlockCount());
      // Offset 1 MiB is where the cached block ends, so the namenode supplies the second block,
      // which starts at 1 MiB.
      assertEquals(block, cache.get("/hot/big", block, 1, namenode).get(0).getStartOffset());
      assertEquals(0, cache.get("/hot/big", 3 * block, 1, namenode).locatedBlockCount());

      // 2.1 s exceeds the 2 s expiry, so the entry refilled above must be gone.
      Thread.sleep(2100);
      assertFalse(cache.isCached("/hot/a"));
    } finally {
      cluster.shutdown();
    }
  }
}
