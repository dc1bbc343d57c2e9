/*
 * Writes the listing that feeds the job: one SequenceFile record for every regular file below the
 * source directory, keyed by its path relative to the source root. buildListing handles the
 * top-level entries itself and hands subdirectories to traverseDirectory, which lists them through
 * a ProducerConsumer worker pool and queues each subdirectory it finds again. Directory listings
 * that fail are retried a limited number of times. The running record count is read back with
 * getNumberOfPaths after the writer is closed.
 */
package org.apache.hadoop.tools.healthcheck;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.tools.CopyListingFileStatus;
import org.apache.hadoop.tools.util.DistCpUtils;
import org.apache.hadoop.tools.util.ProducerConsumer;
import org.apache.hadoop.tools.util.WorkReport;
import org.apache.hadoop.tools.util.WorkRequest;
import org.apache.hadoop.tools.util.WorkRequestProcessor;

public class FileCountListing extends Configured {

  private DataConsistencyContext context;

  /**
   * With one worker thread, directories are listed one at a time.
   */
  private int numListstatusThreads = 1;

  private long totalPaths = 0;
  /**
   * A directory whose listing fails is tried at most this many times in all.
   */
  private final int maxRetries = 3;

  static final Log LOG = LogFactory.getLog(DataConsistency.class);

  public FileCountListing(DataConsistencyContext dataContext, Configuration conf) {
    this.context = dataContext;
    setConf(conf);
  }

  /**
   * Closes the writer in every case: normally through close, after which the reference is nulled
   * so the cleanup below does nothing, and through IOUtils.cleanup when an exception escapes.
   */
  protected void buildListing(SequenceFile.Writer fileListWriter) throws IOException {
    try {
      List<FileStatus> statusList = Lists.newArrayList();
      Path path = context.getSourcePath();

      FileSystem sourceFS = context.getSourceFileSystem();

      path = makeQualified(path);
      FileStatus rootStatus = sourceFS.getFileStatus(path);

      // For a directory source the root is the directory itself, so the relative key of
      // /src/a/b.txt is a/b.txt.
      Path sourcePathRoot = computeSourceRootPath(rootStatus, context);

      FileStatus[] sourceFiles = sourceFS.listStatus(path);
      // An empty source directory writes no records, and the closed listing holds zero entries.
      boolean explore = (sourceFiles != null && sourceFiles.length > 0);
      if (explore) {
        ArrayList<FileStatus> sourceDirs = new ArrayList<FileStatus>();
        for (FileStatus sourceStatus : sourceFiles) {
          if (sourceStatus.isDirectory()) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Adding source dir for traverse: " + sourceStatus.getPath());
            }
            sourceDirs.add(sourceStatus);
          } else {
            // Top-level files are written here; toCountFileStatus returns exactly one entry for a
            // file.
            List<CopyListingFileStatus> sourceCopyListingStatus = toCountFileStatus(sourceFS, sourceStatus);
            for (CopyListingFileStatus fs : sourceCopyListingStatus) {
              writeToFileListing(fileListWriter, fs, sourcePathRoot);
            }
          }
        }

        traverseDirectory(fileListWriter, sourceFS, sourceDirs,
                sourcePathRoot, context, null, statusList);
      }
      fileListWriter.close();
      LOG.info("Build file listing completed.");
      fileListWriter = null;
    } finally {
      IOUtils.cleanup(LOG, fileListWriter);
    }
  }

  private void traverseDirectory(SequenceFile.Writer fileListWriter,
                                 FileSystem sourceFS,
                                 List<FileStatus> sourceDirs,
                                 Path sourcePathRoot,
                                 DataConsistencyContext consistencyContext,
                                 HashSet<String> excludeList,
                                 List<FileStatus> fileStatuses) throws IOException {
    assert numListstatusThreads > 0;
    ProducerConsumer<FileStatus, FileStatus[]> workers = new ProducerConsumer<FileStatus, FileStatus[]>(
            numListstatusThreads);

    for (int i = 0; i < numListstatusThreads; i++) {
      workers.addWorker(new FileStatusProcessor(consistencyContext.getSourceFileSystem()));
    }

    for (FileStatus status : sourceDirs) {
      workers.put(new WorkRequest<FileStatus>(status, 0));
    }

    try {
      // hasWork stays true while requests are queued or being processed, so the loop ends only
      // after every discovered subdirectory has been listed or abandoned.
      while (workers.hasWork()) {
        try {
          WorkReport<FileStatus[]> workResult = workers.take();
          int retry = workResult.getRetry();
          for (FileStatus child : workResult.getItem()) {
            // A subdirectory inherits the retry count of the report it came from, so retries spent
            // on a parent carry over to its children.
            if (retry < maxRetries) {
              if (child.isDirectory()) {
                // put children directories
                workers.put(new WorkRequest<FileStatus>(child, retry));
              }
            } else {
              LOG.error("Giving up on " + child.getPath()
                      + " after " + retry + " retries.");
            }

            // A failed report carries the failed directory itself as its only item, so it is
            // requeued above but never written here; toCountFileStatus also drops directories.
            if (workResult.getSuccess()) {
              List<CopyListingFileStatus> childCopyListingStatus = toCountFileStatus(sourceFS, child);
              for (CopyListingFileStatus fs : childCopyListingStatus) {
                writeToFileListing(fileListWriter, fs, sourcePathRoot);
              }
            }
          }
        } catch (InterruptedException ie) {
          // The interrupt is only logged; the loop keeps taking work while any remains.
          LOG.error("Could not get item from childQueue. Retrying...");
        }
      }
    } finally {
      // Stops the worker threads even when writing a record throws.
      workers.shutdown();
    }
  }


  private void writeToFileListing(SequenceFile.Writer fileListWriter,
                                  CopyListingFileStatus fileStatus,
                                  Path sourcePathRoot) throws IOException {

    // Keys are source-relative paths, the order that validateFinalListing later sorts by.
    fileListWriter.append(new Text(DistCpUtils.getRelativePath(sourcePathRoot, fileStatus.getPath())), fileStatus);
    // Adds a sync marker after each record, so the file can be split at record boundaries.
    fileListWriter.sync();
    totalPaths++;
  }


  protected long getNumberOfPaths() {
    return totalPaths;
  }


  /**
   * Utility to make a path qualified wrt the default file system.
   *
   * @param path File path.
   * @return Qualified path.
   * @throws IOException If a filesystem with the default configuration cannot
   *                     be obtained.
   */
  private Path makeQualified(Path path) throws IOException {
    FileSystem fs = path.getFileSystem(getConf());
    return path.makeQualified(fs.getUri(), fs.getWorkingDirectory());
  }


  private Path computeSourceRootPath(FileStatus sourceStatus,
                                     DataConsistencyContext consistencyContext) throws IOException {

    if (sourceStatus.isDirectory() || sourceStatus.getPath().isRoot()) {
      return sourceStatus.getPath();
    } else {
      return sourceStatus.getPath().getParent();
    }
  }


  /**
   * Returns one entry covering bytes 0 to the file length for a non-directory and an empty list
   * for a directory.
   */
  public static List<CopyListingFileStatus> toCountFileStatus(
          FileSystem fileSystem, FileStatus fileStatus) throws IOException {
    LinkedList<CopyListingFileStatus> copyListingFileStatus = new LinkedList<>();
    CopyListingFileStatus clfs = new CopyListingFileStatus(fileStatus, 0, fileStatus.getLen());
    if ((fileStatus.isDirectory()) == false) {
      copyListingFileStatus.add(clfs);
    }
    return copyListingFileStatus;
  }


  /**
   * Lists the children of one directory. A failed listing hands the directory back with one more
   * retry, so the traversal queues it again until it gives up.
   */
  private static class FileStatusProcessor implements WorkRequestProcessor<FileStatus, FileStatus[]> {
    private final FileSystem fileSystem;

    FileStatusProcessor(FileSystem fileSystem) {
      this.fileSystem = fileSystem;
    }

    @Override
    public WorkReport<FileStatus[]> processItem(WorkRequest<FileStatus> workRequest) {
      FileStatus parent = workRequest.getItem();
      try {
        return new WorkReport<FileStatus[]>(fileSystem.listStatus(parent.getPath()),
                workRequest.getRetry(), true);
      } catch (IOException e) {
        LOG.error("Could not list " + parent.getPath(), e);
        // The retry count goes up by one: a directory failing at retry 0, 1 and 2 comes back with
        // 3, which reaches maxRetries, so the traversal logs it and gives up.
        return new WorkReport<FileStatus[]>(new FileStatus[] {parent}, workRequest.getRetry() + 1, false, e);
      }
    }
  }

}
