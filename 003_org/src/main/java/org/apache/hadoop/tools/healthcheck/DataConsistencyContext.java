/*
 * Holds the source and target paths, their file systems and the requested map count, built once
 * from the parsed arguments and read by the driver and the listing builder. The static getters
 * read integer job settings that must be present.
 */
package org.apache.hadoop.tools.healthcheck;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The file systems are resolved once, in the constructor, from the paths given there.
 */
public class DataConsistencyContext {

  private Path sourcePath;
  private final Path targetPath;
  private FileSystem sourceFS;
  private FileSystem targetFS;


  private Configuration conf;

  private int maxMaps;

  public DataConsistencyContext(Path srcPath, Path tgtPath, int mapcount,Configuration conf) throws IOException {
    this.sourcePath = srcPath;
    this.targetPath = tgtPath;
    this.maxMaps = mapcount;
    this.conf = conf;

    // A path resolving to an unknown scheme makes the constructor throw IOException.
    createFileSystems();
  }

  private void createFileSystems()
        throws IOException {
      if (sourcePath != null) {
        sourceFS = sourcePath.getFileSystem(conf);
      }
      if (targetPath != null) {
        targetFS = targetPath.getFileSystem(conf);
      }
    }

  public Path getSourcePath() {
    return sourcePath;
  }

  /**
   * Replaces only the path; sourceFS stays the file system resolved in the constructor.
   */
  public void setSourcePath(Path sourcePath) {
    this.sourcePath = sourcePath;
  }

  public Path getTargetPath() {
    return targetPath;
  }


  public int getMaxMaps() {
    return maxMaps;
  }

   public void setMaxMaps(int n) {
    maxMaps = n;
  }

  /**
   * A missing key yields -1; the assertion reports it only when assertions are enabled, otherwise
   * -1 is returned.
   */
  public static long getLong(Configuration configuration, String label) {
    final long value = configuration.getLong(label, -1);
    assert value >= 0 : "Couldn't find " + label;
    return value;
  }

  public static int getInt(Configuration configuration, String label) {
    final int value = configuration.getInt(label, -1);
    assert value >= 0 : "Couldn't find " + label;
    return value;
  }


  public FileSystem getSourceFileSystem()
  {
    return sourceFS;
  }

  public FileSystem getTargetFileSystem()
  {
    return targetFS;
  }
}
