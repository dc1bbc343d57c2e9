package org.apache.hadoop.hdfs.protocol;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.hdfs.DFSUtilClient;

/**
 * A qualified file status that carries the block locations of the file, built from the located
 * blocks the namenode returned with it.
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
public class LocatedFileStatusHdfs extends LocatedFileStatus {
  private static final long serialVersionUID = 1L;

  public LocatedFileStatusHdfs(FileStatus stat, LocatedBlocks locatedBlocks) {
    // Null blocks, as for a directory, give an empty location array.
    super(stat, DFSUtilClient.locatedBlocks2Locations(locatedBlocks));
  }
}
