package org.apache.hadoop.hdfs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DirectoryListing;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.HdfsLocatedFileStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.util.concurrent.HadoopThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches block locations only for paths whose full string matches the configured pattern. Other
 * paths always go to the namenode.
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
/**
 * This class holds LocatedBlocks Cache
 *
 */
@VisibleForTesting
public class LocatedBlocksCache {
  public static final Logger LOG =
      LoggerFactory.getLogger(LocatedBlocksCache.class);
  private final Cache<String,CacheValue> cache;
  /**
   * Keeps the cached keys in sorted order so prefix lookups for recursive invalidation can scan a
   * tail set. The removal listener keeps it in step with the cache.
   */
  private final SortedSet<String> cachedPathsSorted;
  private Pattern cachedFilesPattern;
  private final int maxListingUpdateThreads;

  private volatile ThreadPoolExecutor executor;

  /**
   * Throws if no pattern is set, so this object exists only when the pattern is configured.
   */
  LocatedBlocksCache(Configuration conf) {
    String pattern = conf.get("dfs.client.metadata.cache.pattern");
    if (pattern == null || pattern.isEmpty()) {
      throw new HadoopIllegalArgumentException("Metadata cache pattern cannot be empty." +
              " Configure valid pattern for '" +
              "dfs.client.metadata.cache.pattern" + "'");
    }
    cachedFilesPattern = Pattern.compile(pattern);
    cachedPathsSorted = new TreeSet<>();

    long expireInsec = conf.getTimeDuration(
            "dfs.client.metadata.cache.expiry.sec", 60L, TimeUnit.SECONDS);
    long maxEntry = conf.getLong(
            "dfs.client.metadata.cache.max.entries", 65536L);
    cache = buildCache(expireInsec, maxEntry);
    LOG.debug("LocatedBlocks cache enabled for pattern {} with timeout of {} " +
      "seconds", pattern, expireInsec);
    maxListingUpdateThreads = conf.getInt(
        "dfs.client.metadata.cache.listing.update.threads-max", 5);
  }

  private Cache<String,CacheValue> buildCache(long expireInsec, long
          maxEntry) {
    RemovalListener<String,CacheValue> removalListener =
        new RemovalListener<String, CacheValue>() {
          @Override
          public void onRemoval(final RemovalNotification<String, CacheValue>
                                        notification) {
            synchronized (cachedPathsSorted) {
              cachedPathsSorted.remove(notification.getKey());
              LOG.debug("Removed {} from cache", notification.getKey());
            }
          }
        };
    return CacheBuilder.newBuilder()
        // Enforce max entries policy
        .maximumSize(maxEntry)
        // Enforce write time based expiration policy
        .expireAfterWrite(expireInsec, TimeUnit.SECONDS)
        // Let the garbage collector reclaim values under memory pressure
        .softValues()
        .removalListener(removalListener)
        .build();
  }

  /**
   * Created lazily. With core threads allowed to time out, the pool shrinks to zero when idle.
   */
  private void createExecutor() {
    executor = new HadoopThreadPoolExecutor(maxListingUpdateThreads, maxListingUpdateThreads,
        60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);
  }


  /**
   * The start is inclusive and the end exclusive; the end is where the last cached block ends.
   */
  private boolean inRangeOfLocatedBlocks(long offset, CacheValue value) {
    if (offset < value.cachedOffsetStart) {
      return false;
    }
    if (offset >= value.cachedOffsetEnd) {
      return false;
    }
    return true;
  }

  /**
   * Calls getBlockLocations from namenode if path does not match pattern.
   * Otherwise returns value from cache when the offset is covered, and
   * fetches and caches the locations from namenode when it is not.
   * @param src - file path
   * @param offset - start offset of the range
   * @param length - length of the range
   * @param namenode - namenode to ask for block locations
   * @return located blocks of the range, or null if namenode returns none
   * @throws IOException if the namenode call fails
   */
  LocatedBlocks get(final String src, long offset, long length,
                    ClientProtocol namenode) throws IOException {
    if (!cachedFilesPattern.matcher(src).matches()) {
      return namenode.getBlockLocations(src, offset, length);
    }
    CacheValue value = cache.getIfPresent(src);
    if (value != null) {
      // A hit returns the whole cached LocatedBlocks, whatever length was requested.
      if (inRangeOfLocatedBlocks(offset, value)) {
        return value.locatedBlocks;
      }
    }
    LocatedBlocks locatedBlocks = namenode.getBlockLocations(
                              src, offset, length);
    /**
     * Do not update cached value if file is under construction or underlying
     * last block is not complete. Concurrently if file is under construction,
     * appends/write might be in progress, in such cases,
     * remove entry from cache if exists.
     */
    if (locatedBlocks == null) {
      return null;
    }
    // Files under construction are never cached, and any stale entry for them is dropped.
    if (locatedBlocks.isUnderConstruction() ||
        !locatedBlocks.isLastBlockComplete()) {
      if (value != null) {
        invalidate(src, false);
      }
      return locatedBlocks;
    }
    // An offset past the end of the file gets no blocks, and nothing is cached for it.
    if (locatedBlocks.locatedBlockCount() > 0) {
      updateCache(src, locatedBlocks);
    }
    return locatedBlocks;
  }

  /**
   * Removes cache entries for a path that matches the cache pattern.
   * @param src - file path
   * @param recursive - true, if need to remove directory and sub directories
   *                  - false, remove file's entry from cache. If file entry not found in
   *                    cache, ignore it
   */
  void invalidate(final String src, boolean recursive)  {
    CacheValue cacheValue =  cache.getIfPresent(src);
    boolean cacheContainsPattern = cachedFilesPattern.matcher(src).matches();
    // A non-recursive call for a non-matching or uncached path does nothing.
    if (!recursive && (!cacheContainsPattern || cacheValue == null)) {
      return;
    }
    // An exact entry is removed without any prefix scan, even when recursive is true.
    if (cacheValue != null) {
      cache.invalidate(src);
      LOG.debug("Invalidated locatedBlocks cache entry for {}", src);
    }
    else if (recursive) {
      Set<String> pathsWithPrefix = findCachedPathsWithPrefix(src);
      for (String path : pathsWithPrefix) {
        cache.invalidate(path);
      }
      LOG.debug("Invalidated locatedBlocks {} cache entries for paths with prefix {}",
          pathsWithPrefix.size(), src);
    }
  }

  /**
   * Retrieves filenames that start with given prefix
   * @param prefix - path
   * @return set of files that start with prefix
   */
  private Set<String> findCachedPathsWithPrefix(String prefix) {
    Set<String> entries = new HashSet<>();
    // The trailing slash keeps "/a/b" from matching "/a/bc".
    if (!prefix.endsWith("/")) {
      prefix += "/";
    }

    synchronized (cachedPathsSorted) {
      for (String key : cachedPathsSorted.tailSet(prefix)) {
        if (!key.startsWith(prefix)) {
          // Sorted order means the first key without the prefix ends the run of matches.
          break;
        }
        entries.add(key);
      }
    }
    return entries;
  }
  @VisibleForTesting
  public boolean isCached(String src) {
    return cache.getIfPresent(src) != null;
  }


  /**
   * Caches the entries of a listing on a background thread. It only acts when the first entry
   * carries block locations.
   */
  synchronized void updateCache(String parent,
      DirectoryListing result){
    HdfsFileStatus[] list = result.getPartialListing();

    if (list.length == 0) {
      return;
    }
    if (!(list[0] instanceof HdfsLocatedFileStatus)) {
      return;
    }
    if (executor == null) {
      createExecutor();
    }
    try {
      Future<?> ftask =
          executor.submit(new DirectoryListingUpdater(parent, result));
      LOG.debug("Update cache for: {}, task: {}", parent, ftask.toString());
    } catch (Exception e) {
      LOG.warn("Error occurs when update cache. Details: {}", e.getMessage());
    }
  }

  /**
   * Assumes blocks is non-empty, because CacheValue reads block 0.
   */
  private synchronized void updateCache(final String src, LocatedBlocks
      blocks) {
    cache.put(src, new CacheValue(blocks));

    synchronized (cachedPathsSorted) {
      cachedPathsSorted.add(src);
    }

    LOG.debug("Updated the locatedBlocks cache for {}, LocatedBlocks:{}", src,
        blocks);
  }

  class DirectoryListingUpdater implements Runnable {
    private final DirectoryListing directoryListing;
    private final String parentFolder;

    DirectoryListingUpdater(String parent, DirectoryListing dir) {
      this.parentFolder = parent;
      this.directoryListing = dir;
    }

    @Override
    public void run() {
      LOG.debug("Started updating locatedBlocks cache for " +
          "listing of {}", this.parentFolder);
      HdfsFileStatus[] list = this.directoryListing.getPartialListing();

      for (HdfsFileStatus status : list) {
        // Directories and entries without locations are skipped.
        if (!status.isDir()) {
          if (status instanceof HdfsLocatedFileStatus) {
            HdfsLocatedFileStatus locatedStatus = (HdfsLocatedFileStatus)
                status;
            String key = locatedStatus.getFullName(this.parentFolder);

            LocatedBlocks locatedBlocks = locatedStatus.getLocatedBlocks();
            if (locatedBlocks.isUnderConstruction() ||
                !locatedBlocks.isLastBlockComplete()) {
              invalidate(key, false);
            } else {
              updateCache(key, locatedBlocks);
            }
          }
        }
      }
      LOG.debug("Completed locatedBlocks cache update for listing of " +
          "{}", this.parentFolder);
    }
  }

  /**
   * Clears LocatedBlocks metadata cache.
   */
  synchronized void clear() {
    if (executor != null) {
      // Interrupts any pending listing updates before the entries are dropped.
      executor.shutdownNow();
      executor = null;
    }
    cache.invalidateAll();
    // Runs the pending removal listeners now, so the sorted path set is emptied as well.
    cache.cleanUp();
    LOG.debug("Cleared the locatedBlocks cache");
  }

  private class CacheValue {
    private long cachedOffsetStart=0;
    private long cachedOffsetEnd=0;
    private LocatedBlocks locatedBlocks;

    CacheValue(LocatedBlocks locatedBlocks) {
      this.locatedBlocks = locatedBlocks;
      cachedOffsetStart = locatedBlocks.get(0).getStartOffset();
      LocatedBlock lastBlock = locatedBlocks.get(locatedBlocks.locatedBlockCount() - 1);
      cachedOffsetEnd = lastBlock.getStartOffset()
              + lastBlock.getBlockSize();
    }
  }
}
