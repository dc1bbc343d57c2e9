package org.apache.hadoop.hdfs.tools;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.SnapshotDiffReport;
import org.apache.hadoop.hdfs.protocol.SnapshotDiffReport.DiffReportEntry;
import org.apache.hadoop.hdfs.protocol.SnapshotDiffReport.DiffType;

/**
 * FastCopy creates the directory structure and copies the files concurrently using
 * multithreading. As it does create multiple threads to copy the files, this copy can consume
 * more namenode resources.
 * <p>
 * Parameters are : fastcopy [options] &lt;srcs....&gt; &lt;destination&gt; <br>
 * <ul>
 * <li><b>options</b> include <i>-t</i> for threads <i>-preserveAcl</i> to preserve ACL
 * attributes <br>
 * <li><b>srcs</b> sources can be files or directories or both <br>
 * <li><b>destination</b> is the destination on hdfs
 * <br>
 * <h1>Special Usage</h1>
 * <li>By default it is one source to one target. The source can be a directory which will be
 * recursively traversed to get all files.
 * <li>Source can be a file and target can be a directory
 * <h1>Examples</h1>
 * Following are some examples:
 * <ul>
 * <li>fastcopy abc xyz creates a file xyz on hdfs
 * </ul>
 */
public class FastCopy {
  public static final Log LOG = LogFactory.getLog(FastCopy.class);
  protected final Configuration conf;

  private final static int MAX_THREAD_POOL_SIZE = 10;
  private static int configuredThreadSize;
  private ListeningExecutorService executor;
  private AtomicLong needCopyFiles = new AtomicLong(0);
  private AtomicLong copyedFiles = new AtomicLong(0);
  private AtomicLong failedFiles = new AtomicLong(0);
  private static boolean snapshotDiff = false;
  private static String snapshotFrom, snapshotTo;
  private static String sourcePath;
  private static EnumMap<DiffType, List<CopyPath>> diffMap;
  private static final SecureRandom RAND = new SecureRandom();
  private static boolean toPreserveAcl;

  /**
   * FastCopy is a multithreaded copy of files
   * @param conf configuration object
   * @param corePoolSize the size of the core thread pool
   * @param threadPoolSize the size of the thread pool that will be used
   * @throws Exception if an exception occurs
   */
  public FastCopy(Configuration conf, int corePoolSize, int threadPoolSize) throws Exception {
    this.conf = conf;
    // The work queue is unbounded, so tasks queue rather than being rejected. Beyond the core
    // threads, no extra threads are started.
    executor = MoreExecutors.listeningDecorator(
        new ThreadPoolExecutor(corePoolSize,
            threadPoolSize, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
  }

  /**
   * Copy a set of files, using a fixed number of threads
   * @param requests list of FastFileCopyRequest requests
   * @throws Exception if an exception occurs
   */
  public void copy(List<FastFileCopyRequest> requests)  throws Exception {
    // One count per request, and each callback counts down exactly once whether the copy succeeds
    // or fails, so await returns only after every request has finished. An empty list gives a
    // count of zero and returns at once.
    final CountDownLatch latch = new CountDownLatch(requests.size());
    for (final FastFileCopyRequest r : requests) {
      ListenableFuture<Long> copyedRequest = executor.submit(r);
      Futures.addCallback(copyedRequest, new FutureCallback<Long>() {
        @Override
        public void onFailure(Throwable arg0) {
          failedFiles.getAndIncrement();
          latch.countDown();
        }

        @Override
        public void onSuccess(Long arg0) {
          copyedFiles.getAndIncrement();
          latch.countDown();
        }
      });
    }
    latch.await();
  }

  /**
   * Request for copying file and folder structure
   */
  public static class FastFileCopyRequest implements Callable<Long> {
    private final String src;
    private final String dst;
    private final DistributedFileSystem srcFs;
    private final DistributedFileSystem dstFs;
    private final FastCopy fcp;

    /**
     * Request to copy a file
     * @param src source
     * @param dst destination
     * @param srcFs srcFileSystem
     * @param dstFs dstFileSystem
     */
    public FastFileCopyRequest(String src, String dst,  DistributedFileSystem srcFs,
        DistributedFileSystem dstFs) {
      this(src, dst, srcFs, dstFs, null);
    }

    public FastFileCopyRequest(String src, String dst, DistributedFileSystem srcFs,
        DistributedFileSystem dstFs, FastCopy fcp) {
      this.src = src;
      this.dst = dst;
      this.srcFs = srcFs;
      this.dstFs = dstFs;
      this.fcp = fcp;
    }

    /**
     * Clones the source to the destination by calling {@link DistributedFileSystem#clone}
     * @return the length of the file copyed
     */
    public Long call() throws Exception {
      try {
        if (fcp != null){
          // This is counted when the task starts running, so the total includes copies that later
          // fail.
          fcp.needCopyFiles.getAndIncrement();
        }
        Long copyedLength = new Long(dstFs.clone(new Path(srcFs.getUri().toString(), src),
            new Path(dstFs.getUri().toString(), dst), toPreserveAcl));
        // A length of -1 from clone is treated as a failure, which reaches onFailure through the
        // rethrow below.
        if (copyedLength == -1) {
          throw new Exception("file is in open state");
        }
        LOG.info("Copy " + src + " to " + dst + " succeed.");
        return copyedLength;
      } catch(Exception e) {
        LOG.error("Copy " + src + " to " + dst + " failed due to " + e);
        // The exception is rethrown so the future fails and the failure counter is incremented.
        throw e;
      }
    }
  }

  public long getTotalFilesCount() {
    return needCopyFiles.get();
  }

  public long getCopiedFilesCount() {
    return copyedFiles.get();
  }

  public long getFailedFilesCount() {
    return failedFiles.get();
  }

  private static class CopyPath {
    private Path srcPath;
    private Path dstPath;
    private SnapshotDiffReport.DiffType type;
    private Path tmp;

    static final Comparator<CopyPath> sourceComparator =
        new Comparator<CopyPath>() {
          @Override
          public int compare(CopyPath d1, CopyPath d2) {
            // The arguments are swapped, which sorts paths in descending order. A child such as
            // /a/b then comes before its parent /a.
            return d2.srcPath.compareTo(d1.srcPath);
          }
        };

    static final Comparator<CopyPath> targetComparator =
        new Comparator<CopyPath>() {
          @Override
          public int compare(CopyPath d1, CopyPath d2) {
            // Entries with a null target, the deletes, sort first. The rest sort ascending, so a
            // parent target is handled before its children.
            return d1.dstPath == null ? (d2.dstPath == null ? 0 : -1) :
                (d2.dstPath == null ? 1 : d1.dstPath.compareTo(d2.dstPath));
          }
        };

    CopyPath(Path srcPath, Path dstPath) {
      this.srcPath = srcPath;
      this.dstPath = dstPath;
    }

    CopyPath(Path srcPath, Path dstPath, DiffType type) {
      this.srcPath = srcPath;
      this.dstPath = dstPath;
      this.type = type;
    }

    public Path getSrcPath() {
      return srcPath;
    }

    public Path getDstPath() {
      return dstPath;
    }

    void setTarget(Path target) {
      this.dstPath = target;
    }

    void setTmp(Path tmp) {
      this.tmp = tmp;
    }

    Path getTmp() {
      return tmp;
    }

    public void  setType(DiffType type) {
      this.type = type;
    }

    public DiffType getType() {
      return type;
    }
  }

  private static Options options = new Options();
  private static Configuration defaultConf = new Configuration();

  private static void printUsage() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(
        "Usage : FastCopy [options] <srcs....> <dst> \n " +
            "\t FastCopy diff <snapshotFrom> <snapshotTo> <src> <dst>",
        options);
  }

  @SuppressWarnings("static-access")
  private static CommandLine parseCommandline(String[] args) throws ParseException {
    options.addOption("t", "threads", true,
        "The number of concurrent theads to use, one thread per file");
    options.addOption(OptionBuilder.withDescription("To preserve ACL " +
            "attributes").create("preserveAcl"));
    CommandLineParser parser = new PosixParser();
    return parser.parse(options, args);
  }

  /**
   * Expand a list of paths to a list of files.
   * @param fs the FileSystem where all files reside
   * @param paths the list of paths on the file system
   * @return the complete list of file paths
   * @throws IOException if there is an error accessing any of the files
   */
  private static List<CopyPath> expandDirectories(FileSystem fs, List<Path> paths, Path dstPath)
      throws IOException {
    List<CopyPath> newList = new ArrayList<>();
    FileSystem dstFs = dstPath.getFileSystem(defaultConf);
    Path sourceRoot = paths.get(0);
    boolean isDstFile = false;

    try {
      FileStatus dstPathStatus = dstFs.getFileStatus(dstPath);
      if (!dstPathStatus.isDirectory()) {
        isDstFile = true;
      }
    } catch (FileNotFoundException e) {
      // A missing destination is treated like a file target, so a single source is copied to the
      // destination name itself.
      isDstFile = true;
    }

    if (snapshotDiff) {
      DistributedFileSystem srcFs = (DistributedFileSystem) FileSystem.
          get(paths.get(0).toUri(), defaultConf);
      DistributedFileSystem targetFs = (DistributedFileSystem) dstFs;
      // check no modifications at target
      if (!checkNoChange(targetFs, dstPath)) {
        return new ArrayList<>();
      }

      // check changes made between snapshots
      if (!getAllDiffs(paths.get(0))) {
        LOG.warn("No changes made between snapshots " + snapshotFrom + " , " + snapshotTo);
        return new ArrayList<>();
      }

      prepareSnapshotFileListing(fs, dstPath, newList, targetFs, sourceRoot, srcFs);
    } else {
      for (Path path : paths) {
        FileStatus pathStatus = fs.getFileStatus(path);
        if (!pathStatus.isDirectory()) {
          if (pathStatus.isErasureCoded()) {
            LOG.warn("Skipping EC File " + pathStatus.getPath());
            continue;
          }
          if (isDstFile) {
            newList.add(new CopyPath(path, dstPath));
          } else {
            newList.add(new CopyPath(path, new Path(dstPath, path.getName())));
          }
        } else {
          Path rootPath = dstPath;
          // If the destination exists, the directory is nested under it by its own name. Otherwise
          // the destination becomes the copy of the directory.
          if(dstFs.exists(dstPath)) {
            rootPath = new Path(dstPath, pathStatus.getPath().getName());
          }
          LOG.info("Fast Copy DirectoryListingTask with " + configuredThreadSize + " thread(s)");
          // Each source directory gets its own pool, sized by -t. It is shut down once the whole
          // tree has been listed.
          ForkJoinPool p = new ForkJoinPool(configuredThreadSize);
          RecursiveAction task = new DirectoryListingTask(pathStatus, fs, newList, rootPath);
          p.execute(task);
          task.join();
          p.shutdown();
        }
      }
    }
    return newList;
  }

  // A task to get all files under the root
  private static class DirectoryListingTask extends RecursiveAction {
    FileStatus root;
    FileSystem fs;
    List<CopyPath> result;
    Path dstPath;

    DirectoryListingTask(FileStatus root,
        FileSystem fs,
        List<CopyPath> result,
        Path dstPath) {
      this.root = root;
      this.fs = fs;
      this.result = result;
      this.dstPath = dstPath;
    }

    @Override
    public void compute() {
      try {
        List<DirectoryListingTask> subTasks = new ArrayList<>();
        List<CopyPath> subResult = new ArrayList<>();
        FileStatus pathStatus =  fs.getFileStatus(root.getPath());
        if (pathStatus.isErasureCoded()) {
          // An EC subtree is skipped with a warning, as EC files are at the top level.
          LOG.warn("FastCopy doesnt support EC ");
          return;
        }
        // The directory itself is added as well as its files, so the directory is also cloned.
        synchronized (result) {
          result.add(new CopyPath(root.getPath(), dstPath));
        }
        if (!root.isDirectory()) {
          return;
        }
        for (FileStatus child : fs.listStatus(root.getPath())) {
          if (child.isDirectory()) {
            // Subtasks append to this task's subResult concurrently, which is why every append to
            // a shared list is synchronized.
            subTasks.add(new DirectoryListingTask(child, fs, subResult, new Path(dstPath,
                child.getPath().getName())));
          } else {
            subResult.add(new CopyPath(child.getPath(), new Path(dstPath, child.getPath().getName())));
          }
        }
        invokeAll(subTasks);
        synchronized (result) {
          result.addAll(subResult);
        }
      } catch (Exception e) {
        LOG.error("Exception caught will listing files in  " + root.getPath() + e);
        throw new RuntimeException(e);
      }
    }
  }

  private static void prepareSnapshotFileListing(FileSystem fs, Path dstPath, List<CopyPath> newList,
      DistributedFileSystem dstFs, Path sourceRoot, DistributedFileSystem srcFs)
      throws IOException {
    // Renames and deletes are applied to the target before the create and modify list is built
    // from the translated paths.
    prepareRenameFileListing(dstFs, dstPath);
    ArrayList<CopyPath> diffList = prepareDiffListForCopyListing();
    for (CopyPath diff : diffList) {
      Path srcPath = new Path(sourceRoot, diff.getDstPath());
      // The target is set to the full path under the destination, and the next lines read it back
      // through getDstPath.
      diff.setTarget(new Path(dstPath, diff.getDstPath()));
      FileStatus pathStatus = fs.getFileStatus(srcPath);
      if (pathStatus.isErasureCoded()) {
        LOG.warn("EC files are not supported in FastCopy");
        throw new IOException("EC files are not supported in FastCopy");
      }
      if (diff.getType() == DiffType.MODIFY) {
        // For MODIFY this is the full target path set just above.
        newList.add(new CopyPath(srcPath, diff.getDstPath()));
      } else if(diff.getType() == DiffType.CREATE){
        FileStatus sourceStatus = srcFs.getFileStatus(srcPath);
        if (sourceStatus.isDirectory()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Adding source dir for traverse: " +
                sourceStatus.getPath());
          }
          ArrayList<FileStatus> sourceDirs = new ArrayList<>();
          sourceDirs.add(sourceStatus);
          Path rootPath = diff.getDstPath();
          LOG.info("Fast Copy DirectoryListingTask with " + configuredThreadSize + " thread(s)");
          ForkJoinPool p = new ForkJoinPool(configuredThreadSize);
          RecursiveAction task = new DirectoryListingTask(sourceStatus, fs, newList, rootPath);
          p.execute(task);
          task.join();
          p.shutdown();
        } else {
          newList.add(new CopyPath(srcPath, diff.getDstPath()));
        }
      }
    }
  }

  private static void prepareRenameFileListing(DistributedFileSystem targetFs,
      Path targetDir) {
    Path tmpDir = null;
    try {
      tmpDir = createTargetTmpDir(targetFs, targetDir);
      // Delete and rename paths are resolved under the target. The target is expected to match
      // snapshotFrom, which checkNoChange verified.
      CopyPath[] renameAndDeleteDiffs = getRenameAndDeleteDiffsFdiff(targetDir);
      if(renameAndDeleteDiffs.length > 0) {
        // do the move to tmp first.
        syncDiff(renameAndDeleteDiffs, targetFs, tmpDir);
      }
    } catch (Exception e) {
      LOG.warn("Failed to use snapshot diff for distcp, keeping tmp dir " + tmpDir, e);
      tmpDir = null;
      throw new RuntimeException(e);
    } finally {
      // On failure the tmp dir is kept, as it may still hold moved entries. Otherwise deleted
      // entries were only moved into the tmp dir, so removing it is what actually deletes them.
      deleteTargetTmpDir(targetFs, tmpDir);
    }
  }

  /**
   * sync diff.
   *
   * @param diffs
   *          - List of diffs.
   * @param targetFs
   *          - Target file system.
   * @param tmpDir
   *          - tmpDir during sync.
   * @throws IOException
   *           - Exception occurs
   */
  private static void syncDiff(CopyPath[] diffs,
      DistributedFileSystem targetFs, Path tmpDir)
      throws IOException {
    // All entries go to the tmp dir first, and only then to their targets. Chained or swapped
    // renames, such as a to b and b to a, therefore never collide.
    moveToTmpDir(diffs, targetFs, tmpDir);
    moveToTarget(diffs, targetFs);
  }

  private static void deleteTargetTmpDir(DistributedFileSystem targetFs,
      Path tmpDir) {
    try {
      if (tmpDir != null) {
        targetFs.delete(tmpDir, true);
      }
    } catch (IOException e) {
      LOG.error("Unable to cleanup tmp dir: " + tmpDir, e);
    }
  }

  private static void moveToTmpDir(CopyPath[] diffs,
      DistributedFileSystem targetFs, Path tmpDir)
      throws IOException {
    // sort the diffs in reverse source order so children are moved before their parents
    Arrays.sort(diffs, CopyPath.sourceComparator);
    SecureRandom random = new SecureRandom();
    for (CopyPath diff : diffs) {
      Path tmpTarget = new Path(tmpDir, diff.getSrcPath().getName());
      // On a name clash, random digits are appended until the name is free. For example, "f"
      // becomes "f123".
      while (targetFs.exists(tmpTarget)) {
        tmpTarget = new Path(tmpDir, diff.getSrcPath().getName()
            + random.nextInt());
      }
      diff.setTmp(tmpTarget);
      targetFs.rename(diff.getSrcPath(), tmpTarget);
    }
  }

  private static void moveToTarget(CopyPath[] diffs,
      DistributedFileSystem targetFs) throws IOException {
    Arrays.sort(diffs, CopyPath.targetComparator);
    for (CopyPath diff : diffs) {
      // deleted entries have no target and stay in the tmp dir
      if (diff.getDstPath() != null) {
        // The parent must exist for the rename to succeed.
        targetFs.mkdirs(diff.getDstPath().getParent());
        targetFs.rename(diff.getTmp(), diff.getDstPath());
      }
    }
  }

  private static Path createTargetTmpDir(DistributedFileSystem targetFs, Path targetDir)
      throws IOException {
    // The random suffix avoids reusing an existing tmp dir. mkdirs returning false is treated as a
    // clash.
    final Path tmp = new Path(targetDir, ".fastcopy.diff.tmp" + RAND.nextInt());
    if (!targetFs.mkdirs(tmp)) {
      throw new IOException("The tmp directory " + tmp + " already exists");
    }
    return tmp;
  }

  private static CopyPath[] getRenameAndDeleteDiffsFdiff(Path targetDir) {
    final List<CopyPath> renameAndDeleteDiff = new ArrayList<>();

    // Deleted entries carry a null target and stay in the tmp dir.
    for (CopyPath diff : diffMap.get(SnapshotDiffReport.DiffType.DELETE)) {
      Path source = new Path(targetDir, diff.getSrcPath());
      renameAndDeleteDiff.add(new CopyPath(source, diff.getDstPath(), diff.getType()));
    }

    for (CopyPath diff : diffMap.get(SnapshotDiffReport.DiffType.RENAME)) {
      final Path source = new Path(targetDir, diff.getSrcPath());
      final Path target = new Path(targetDir, diff.getDstPath());
      renameAndDeleteDiff.add(new CopyPath(source, target, diff.getType()));
    }

    return renameAndDeleteDiff.toArray(new CopyPath[renameAndDeleteDiff.size()]);
  }

  private static boolean checkNoChange(DistributedFileSystem fs, Path path) {
    try {
      final SnapshotDiffReport targetDiff =
          fs.getSnapshotDiffReport(path, snapshotFrom, "");
      if (targetDiff.getDiffList().isEmpty()) {
        return true;
      } else {
        LOG.warn("The target has been modified since snapshot "
            +snapshotFrom);
        return false;
      }
    } catch (IOException e) {
      LOG.warn("Failed to compute snapshot diff on " + path
          + " at snapshot " + snapshotFrom,e);
    }
    return false;
  }

  /**
   * Expand a glob path to a list of paths.
   * @param src the source path expression
   * @param dstPath Destination path
   * @return the list of expanded paths
   * @throws IOException if any of the paths is invalid
   */
  private static List<CopyPath> expandSingle(Path src, Path dstPath) throws IOException {
    List<Path> expandedPaths = new ArrayList<>();
    FileSystem fs = src.getFileSystem(defaultConf);
    FileStatus[] stats = fs.globStatus(src);
    // A glob matching nothing is an error rather than an empty copy.
    if (stats == null || stats.length == 0) {
      throw new IOException("Path : " + src + " is invalid");
    }
    for (FileStatus stat : stats) {
      expandedPaths.add(stat.getPath());
    }
    return expandDirectories(fs, expandedPaths, dstPath);
  }

  private static List<CopyPath> expandSrcs(List<Path> srcs, Path dstPath)
      throws IOException {
    List<CopyPath> expandedSrcs = new ArrayList<CopyPath>();
    for (Path src : srcs) {
      expandedSrcs.addAll(expandSingle(src, dstPath));
    }
    return expandedSrcs;
  }

  private static String parseFiles(List<CopyPath> expandedSrcs, String[] args) throws IOException {
    if (args.length < 2) {
      printUsage();
      System.exit(1);
    }
    List<Path> srcs = new ArrayList<>();
    // Diff mode needs exactly five arguments, so the loop adds only args[3] as the source. With
    // any other count, "diff" is taken as an ordinary source path.
    if(args[0].equals("diff") && args.length == 5) {
      snapshotDiff = true;
      snapshotFrom = args[1];
      snapshotTo = args[2];
      for (int i = 3; i < args.length -1; i++) {
        // Only the last source is kept here, for the final summary log.
        sourcePath = args[i];
        srcs.add(new Path(args[i]));
      }
    } else {
      for (int i = 0; i < args.length-1; i++){
        sourcePath = args[i];
        srcs.add(new Path(args[i]));
      }
    }
    String dst = args[args.length-1];
    Path dstPath = new Path(dst);
    expandedSrcs.clear();
    expandedSrcs.addAll(expandSrcs(srcs, dstPath));
    FileSystem dstFs = dstPath.getFileSystem(defaultConf);
    // Several expanded sources cannot be copied onto one existing file.
    if (dstFs.exists(dstPath) && !dstFs.getFileStatus(dstPath).isDirectory()
        && expandedSrcs.size() > 1) {
      printUsage();
      throw new IllegalArgumentException("Path : " + dstPath + " is not a directory");
    }
    // With several sources, the destination directory must already exist.
    if(!dstFs.exists(dstPath) && srcs.size() > 1) {
      printUsage();
      throw new IllegalArgumentException("Path : " + dstPath + " does not exist");
    }
    return dst;
  }

  /**
   * Entry point for command line parsing and running the command
   * @param args arguments send to the copy tool
   * @throws Exception if there is an exception preparing the work for the copy
   */
  public static void runTool(String[] args) throws Exception {
    CommandLine cmd = parseCommandline(args);
    args = cmd.getArgs();
    // A non-numeric -t makes parseInt throw. Values below 1 are raised to 1.
    configuredThreadSize = (cmd.hasOption('t')) ?
        Integer.parseInt(cmd.getOptionValue('t')) : MAX_THREAD_POOL_SIZE;
    configuredThreadSize = (configuredThreadSize < 1) ? 1 : configuredThreadSize;
    toPreserveAcl = cmd.hasOption("preserveAcl");
    List<CopyPath> srcs = new ArrayList<>(); // array to hold all the src elements
    String dst = parseFiles(srcs, args);
    Path dstPath = new Path(dst);

    DistributedFileSystem dstFileSys =
        (DistributedFileSystem) dstPath.getFileSystem(defaultConf);

    // Nothing to copy, for example when the snapshot checks produced an empty listing.
    if (srcs.isEmpty()) {
      return;
    }
    DistributedFileSystem srcFileSys =
        (DistributedFileSystem)
            srcs.get(0).getSrcPath().getFileSystem(defaultConf);
    List<FastFileCopyRequest> requests = new ArrayList<>();
    FastCopy fcp = new FastCopy(new Configuration(), configuredThreadSize,
        configuredThreadSize);
    for (CopyPath copyPath : srcs) {
      Path srcPath = copyPath.getSrcPath();
      String src = srcPath.toString();
      try {
        // A missing source is logged and skipped. It is not counted as failed or as needing a
        // copy.
        if (!srcFileSys.exists(srcPath)) {
          throw new IOException("File : " + src + " does not exists on " + srcFileSys);
        }
        String destination = copyPath.getDstPath().toString();
        LOG.debug("Copying : " + src + " to " + destination);
        requests.add(new FastFileCopyRequest(src, destination, srcFileSys, dstFileSys, fcp));
      } catch(Exception e) {
        LOG.warn("Fast Copy failed for file : " + src, e);
      }
    }
    try {
      fcp.copy(requests);
    } finally {
      fcp.executor.shutdown();
    }
    LOG.debug("Finished copying");
    LOG.info("Total number of files and directories failed to copy " + fcp.failedFiles);
    LOG.info("Total number of files and directories copied " + fcp.copyedFiles);
    LOG.info("Total number of files and directories performed fastCopy action on source " +
         sourcePath + " to destination " + dst + " are " + fcp.needCopyFiles);
  }

  /**
   * To get all diffs between provided snapshots
   * @param ssDir snapshot directory
   * @return true if the diffs were collected, false if the diff report could not be computed
   */
  private static boolean getAllDiffs(Path ssDir) throws IOException {
    try {
      DistributedFileSystem fs =
          (DistributedFileSystem) ssDir.getFileSystem(defaultConf);
      final SnapshotDiffReport report = fs.getSnapshotDiffReport(ssDir,
          snapshotFrom, snapshotTo);
      // Every type gets an empty list up front, so later lookups by type never return null.
      diffMap = new EnumMap<>(DiffType.class);
      for (DiffType type : DiffType.values()) {
        diffMap.put(type, new ArrayList<CopyPath>());
      }
      for(DiffReportEntry entry : report.getDiffList()) {
        // skip the entry for the snapshot root itself
        if (entry.getSourcePath().length <= 0) {
          continue;
        }
        DiffType dt = entry.getType();
        List<CopyPath> list = diffMap.get(dt);
        if (dt == DiffType.MODIFY || dt == DiffType.CREATE
            || dt == DiffType.DELETE) {
          final Path source = new Path(DFSUtilClient.bytes2String
              (entry.getSourcePath()));
          list.add(new CopyPath(source, null, dt));
        } else if (dt == DiffType.RENAME) {
          final Path source = new Path(DFSUtilClient.bytes2String
              (entry.getSourcePath()));
          final Path target = new Path(DFSUtilClient.bytes2String
              (entry.getTargetPath()));
          list.add(new CopyPath(source, target, dt));
        }
      }
    } catch (IOException e) {
      // A failed report leaves the map null, and the caller returns an empty listing.
      diffMap=null;
      return false;
    }
    return true;
  }


  /**
   * Prepare diff list for the copy listing.
   *  @return A complete diff list with mapping to target
   *        file.
   */
  public static ArrayList<CopyPath> prepareDiffListForCopyListing(){

    CopyPath[] modifyAndCreateDiffs =
        getCreateAndModifyDiffs();
    ArrayList<CopyPath> finalListWithTarget = new ArrayList<>();
    List<CopyPath> renameDiffsList =
        diffMap.get(DiffType.RENAME);
    CopyPath[] renameDiffArray =
        renameDiffsList.toArray(new CopyPath[renameDiffsList.size()]);
    // Descending order puts deeper renames first, so a path under both /a and /a/b matches the
    // /a/b rename.
    Arrays.sort(renameDiffArray, CopyPath.sourceComparator);
    for(CopyPath diff : modifyAndCreateDiffs) {
      CopyPath renameItem = getRenameItem(diff, renameDiffArray);
      if(renameItem == null) {
        // Without a rename, the target keeps the same relative path as the source.
        diff.setTarget(diff.getSrcPath());
      } else {
        diff.setTarget(translateRenamedPath(diff.getSrcPath(), renameItem));
      }
      finalListWithTarget.add(diff);
    }
    return finalListWithTarget;
  }

  private static CopyPath[] getCreateAndModifyDiffs() {
    List<CopyPath> createDiff =
        diffMap.get(DiffType.CREATE);
    List<CopyPath> modifyDiff =
        diffMap.get(DiffType.MODIFY);
    List<CopyPath> diffs = new ArrayList<>(
        createDiff.size() + modifyDiff.size());
    diffs.addAll(createDiff);
    diffs.addAll(modifyDiff);
    return diffs.toArray(new CopyPath[diffs.size()]);
  }

  private static CopyPath getRenameItem(
      CopyPath diff, CopyPath[] renameDiffArray) {
    for (CopyPath renameItem : renameDiffArray) {
      if (diff.getSrcPath().equals(renameItem.getSrcPath())) {
        // A file renamed and modified is copied to its new name. A created path equal to a rename
        // source is left unchanged here.
        if(diff.getType() == DiffType.MODIFY) {
          // rename and modify, return rename item..
          return renameItem;
        } else {
          // ignore rename for now, cuz it has already been handled
          continue;
        }
      }
      if (isParentOf(renameItem.getSrcPath(), diff.getSrcPath())) {
        return renameItem;
      }
    }
    return null;
  }

  private static boolean
  isParentOf(Path parent, Path child) {
    String parentPath = parent.toString();
    String childPath = child.toString();
    // The trailing slash stops /a/bc from matching /a/b. The length check excludes the path
    // itself.
    if (!parentPath.endsWith("/")) {
      parentPath += "/";
    }
    return (childPath.length() > parentPath.length()) &&
        childPath.startsWith(parentPath);
  }

  /**
   * Translate the rename path.
   * */
  private static Path translateRenamedPath(Path sourcePath,
      CopyPath renameItem) {
    if (sourcePath.equals(renameItem.getSrcPath())) {
      return renameItem.getDstPath();
    }
    StringBuffer sb = new StringBuffer(sourcePath.toString());
    // The +1 skips the separator. For example, with /a renamed to /x, the path /a/b/c leaves
    // "b/c", which gives /x/b/c.
    String remain = sb.substring(renameItem.getSrcPath().toString().length() + 1);
    return new Path(renameItem.getDstPath(), remain);
  }


  public static void main(String[] args) throws Exception {
    runTool(args);
    // This ends the JVM once the copy has finished.
    System.exit(0);
  }
}
