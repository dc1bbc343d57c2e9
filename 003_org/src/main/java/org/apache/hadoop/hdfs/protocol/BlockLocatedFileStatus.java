/*
 * Pairs an HDFS file status with the path string of its parent directory. The full path and a
 * qualified FileStatus are rebuilt from the two when needed. Equality and hashing use both fields.
 */
package org.apache.hadoop.hdfs.protocol;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Holds the status of a file together with the path of its parent directory.
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
public class BlockLocatedFileStatus {

  private final HdfsFileStatus fileStatus;
  private final String parent;

  public BlockLocatedFileStatus(HdfsFileStatus location, String parent) throws IOException {
    this.fileStatus = location;
    this.parent = parent;
  }

  public HdfsFileStatus getFileStatus() {
    return fileStatus;
  }

  public final FileStatus makeQualifiedLocated(URI defaultUri, boolean needLocation) throws IllegalArgumentException,
      IOException {
    // When needLocation is true, the status must be an HdfsLocatedFileStatus or the cast throws
    // ClassCastException; its located blocks are attached to the qualified status.
    if (needLocation)
      return new LocatedFileStatusHdfs(
          fileStatus.makeQualified(defaultUri, new Path(parent)),
          ((HdfsLocatedFileStatus)fileStatus).getLocatedBlocks());
    else {
      return fileStatus.makeQualified(defaultUri, new Path(parent));
    }
  }

  public Path getPath() {
    // The full path comes from the status's getFullName applied to the stored parent string.
    return new Path(fileStatus.getFullName(parent));
  }

  public String getParent() {
    return parent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof BlockLocatedFileStatus)) return false;

    BlockLocatedFileStatus that = (BlockLocatedFileStatus) o;

    // Two instances are equal only when both the parent string and the file status are equal.
    return getParent().equals(that.getParent())
        && getFileStatus().equals(that.getFileStatus());
  }

  @Override
  public int hashCode() {
    // Both fields must be non-null here. XOR of the two hashes stays consistent with equals, which
    // compares the same two fields.
    return fileStatus.hashCode() ^ parent.hashCode();
  }
}
