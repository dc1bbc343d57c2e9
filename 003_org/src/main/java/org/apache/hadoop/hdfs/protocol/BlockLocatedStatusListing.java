/*
 * Holds one page of a directory listing: BlockLocatedFileStatus entries, whether more entries
 * remain, a pattern index and an access-time flag. All four are set once in the constructor and
 * only read afterwards.
 */
package org.apache.hadoop.hdfs.protocol;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;

/**
 * A partial directory listing of block-located file statuses.
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
public class BlockLocatedStatusListing {

  private boolean updateAccessTime;
  private BlockLocatedFileStatus[] partialListing;
  private boolean hasMore;
  private int patternIndex;
  public static final String EMPTY = "";

  public BlockLocatedStatusListing(
      BlockLocatedFileStatus[] partialListing, boolean hasMore, int patternIndex,
      boolean updateAccessTime) {
    this.partialListing = partialListing;
    this.hasMore = hasMore;
    this.patternIndex = patternIndex;
    this.updateAccessTime = updateAccessTime;
  }

  public boolean updateAccessTime() {
    return updateAccessTime;
  }

  public BlockLocatedFileStatus[] getPartialListing() {
    return partialListing;
  }

  public boolean hasMore() {
    return hasMore;
  }

  public String getLastName() {
    // An empty page returns null here instead of indexing at -1; otherwise the result is the full
    // path string of the final entry.
    if (partialListing.length == 0) {
      return null;
    }
    return partialListing[partialListing.length - 1].getPath().toString();
  }

  public int getCurrentPatternIndex() {
    return patternIndex;
  }
}
