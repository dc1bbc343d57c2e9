/*
 * Checks that a target directory holds the same data as a source directory by running a map-only
 * MapReduce job over a listing of every source file. run parses the arguments into a
 * DataConsistencyContext, then compares the file-and-directory counts of both trees and stops on a
 * mismatch. execute then creates a meta folder under the job staging directory, writes the
 * sorted-by-path file listing there, submits the job, waits for it and deletes the meta folder.
 * main turns the outcome into the process exit code and logs the entries returned by
 * CheckSumMapper.getResult.
 */
package org.apache.hadoop.tools.healthcheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobSubmissionFiles;
import org.apache.hadoop.mapreduce.security.TokenCache;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.tools.CopyListingFileStatus;
import org.apache.hadoop.tools.util.DistCpUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class DataConsistency extends Configured implements Tool {

  /**
   * Built by parseSourceAndTargetPaths; every later step reads paths, file systems and the map
   * count from here, so run must parse before anything else.
   */
  private DataConsistencyContext context;
  private Path metaFolder;
  /**
   * Set only after job.submit returns, so createAndSubmitJob can tell whether its own finally
   * block must delete the meta folder.
   */
  private boolean submitted;
  /**
   * File system holding the meta folder; cleanup needs it to delete that folder.
   */
  private FileSystem jobFS;

  /**
   * Stays null until createInputFileListing copies the job's credentials; validatePaths fetches
   * delegation tokens only when it is non-null.
   */
  private Credentials credentials = null;

  private Configuration conf;

  /**
   * Name prefix of the meta folder; createMetaFolderPath appends a random int, so the name can
   * look like "_dataconsistency-1234".
   */
  private static final String PREFIX = "_dataconsistency";

  static final Random RAND = new Random();

  static final Log LOG = LogFactory.getLog(DataConsistency.class);

  private String printUsage() {

    String usage = "\n DataConsistency Options:\n" +
            "\t ./hadoop dataconsistency <source_path> <target_path> OPTIONS \n" +
            "\n\tOPTIONS\n" +
            " \t  -m <arg>     Max number of concurrent maps to use \n";
    return usage;
  }

  /**
   * Returns one of the DataConsistencyConstants exit codes: argument errors give INVALID_ARGUMENT,
   * IO failures while parsing or counting give IOERROR, and any other failure during the job gives
   * UNKNOWN_ERROR.
   */
  @Override
  public int run(final String[] args) throws Exception {

    try {
      // Only two, three or four arguments get past here; three arguments are rejected later in
      // parseSourceAndTargetPaths.
      if (args.length <= 1 || args.length > 4) {
        LOG.error(printUsage());
        return DataConsistencyConstants.INVALID_ARGUMENT;
      }
      conf = getConf();
      parseSourceAndTargetPaths(args);

      // Runs before any job is created, so a count mismatch stops the tool without touching the
      // staging directory.
      intialFileCountValidation();

      LOG.info("Input Options: " + "\nSrc: " + context.getSourcePath() + "\t dest: " + context.getTargetPath());

    } catch (final InvalidInputException e) {
      LOG.error("Invalid Arguments " + printUsage());
      return DataConsistencyConstants.INVALID_ARGUMENT;
    } catch (final IOException e) {
      LOG.error("Exception encountered ", e);
      return DataConsistencyConstants.IOERROR;
    }

    // Errors raised from here on come from job setup or execution; an IOException such as a
    // missing path now maps to UNKNOWN_ERROR, not IOERROR.
    try {
      execute();
    } catch (final InvalidInputException e) {
      LOG.error("Exception encountered ", e);
      return DataConsistencyConstants.INVALID_ARGUMENT;
    } catch (final Exception e) {
      LOG.error("Exception encountered ", e);
      return DataConsistencyConstants.UNKNOWN_ERROR;
    }
    return DataConsistencyConstants.SUCCESS;
  }


  /**
   * initial file count validation, if any mismatch throw IOException.
   *
   * @throws IOException
   */
  private void intialFileCountValidation() throws IOException {

    long srcPathFileCount = 0;
    long tgtPathFileCount = 0;

    Path path = context.getSourcePath();

    FileSystem sourceFS = context.getSourceFileSystem();

    // getFileAndDirectoryCount counts files and directories together, so an extra empty directory
    // on one side also counts as a mismatch.
    QuotaUsage quotaUsage = sourceFS.getQuotaUsage(path);

    srcPathFileCount = quotaUsage.getFileAndDirectoryCount();

    Path tgtPath = context.getTargetPath();

    FileSystem targetFS = context.getTargetFileSystem();

    quotaUsage = targetFS.getQuotaUsage(tgtPath);

    tgtPathFileCount = quotaUsage.getFileAndDirectoryCount();

    // For example, 12 entries under the source and 11 under the target throw here, and run returns
    // IOERROR (-3).
    if (srcPathFileCount != tgtPathFileCount) {
      throw new IOException("FileCount of source and target paths are not same");
    }

  }

  /**
   * The meta folder is deleted in the finally block whether the job succeeds, fails or throws
   * while waiting.
   */
  private Job execute() throws Exception {

    /*
     * Create and submit the job, then wait for its completion
     */

    Job job = createAndSubmitJob();

    try {
      waitForJobCompletion(job);
    } finally {
      cleanup();
    }
    return job;
  }


  /**
   * start the DataConsistency MR job.
   *
   * @return Job.
   * @throws Exception Throws exception.
   */
  public Job createAndSubmitJob() throws Exception {
    // The order matters: createMetaFolderPath writes the meta folder key into conf before
    // Job.getInstance copies conf, so the job's configuration carries that key.
    Job job = null;
    try {
      metaFolder = createMetaFolderPath();
      jobFS = metaFolder.getFileSystem(conf);
      job = Job.getInstance(conf);
      job = createJob(job);
      createInputFileListing(job);
      job.submit();

      // If any step above throws, this stays false and the finally block deletes the partly built
      // meta folder.
      submitted = true;
    } catch (Exception e) {
      if (job != null) {
        job.close();
      }
      throw e;
    } finally {
      if (!submitted) {
        cleanup();
      }
    }

    String jobID = job.getJobID().toString();
    // Set after submission, so it reaches only this client's copy of the job configuration.
    job.getConfiguration().set(DataConsistencyConstants.CONF_LABEL_DATACONSISTENCY_JOB_ID, jobID);
    LOG.info("DataConsistency job-id: " + jobID);
    return job;
  }

  /**
   * waitForCompletion(true) blocks and prints progress; a failed or killed job becomes an
   * IOException carrying the failure info.
   */
  public void waitForJobCompletion(Job job) throws Exception {
    assert job != null;
    if (!job.waitForCompletion(true)) {
      throw new IOException("DataConsistency failure: Job " + job.getJobID()
              + " has failed: " + job.getStatus().getFailureInfo());
    }
  }


  private void parseSourceAndTargetPaths(String[] args)
          throws IOException {
    // Default map count used when no -m option is given.
    int maxMaps = 20;
    Path sourcePath = new Path(args[0].trim());
    Path targetPath = new Path(args[1].trim());
    if (args.length > 2 && args.length <= 4) {
      // Three arguments are rejected because -m is not followed by a value; with four, args[2]
      // must be "-m" and args[3] is the count, as in "src tgt -m 10" giving 10 maps.
      if (args.length == 3) {
        throw new InvalidInputException("Invalid Arguments");
      } else {
        if (!args[2].trim().equals("-m")) {
          throw new InvalidInputException("Invalid Arguments");
        }
        // A non-numeric count raises NumberFormatException, which run does not catch; main then
        // reports UNKNOWN_ERROR.
        maxMaps = Integer.parseInt(args[args.length - 1]);
      }
    }
    context = new DataConsistencyContext(sourcePath, targetPath, maxMaps, conf);
  }


  protected void createInputFileListing(Job job) throws IOException {

    Path fileListingPath = getFileListingPath();
    // Must be captured before validatePaths, which fetches tokens only when credentials is
    // non-null.
    credentials = job.getCredentials();
    validatePaths(context);

    doBuildListing(fileListingPath, job);

  }


  /**
   * Builds a file listing in input path, where each line in the file input path
   * refers to a FileStatus entry in the source file system.
   *
   * @param pathToListingFile
   * @param job
   * @throws IOException
   */
  public void doBuildListing(Path pathToListingFile, Job job) throws IOException {
    Configuration config = job.getConfiguration();
    FileCountListing fileListing = new FileCountListing(context, config);

    // buildListing closes the writer, so the listing file is complete before it is sorted and
    // validated below.
    fileListing.buildListing(getWriter(pathToListingFile));

    // The map count, listing location and record count are stored in the job configuration for the
    // job's input format and tasks.
    config.set(DataConsistencyConstants.NUM_MAPS, String.valueOf(context.getMaxMaps()));
    config.set(DataConsistencyConstants.CONF_LABEL_LISTING_FILE_PATH, pathToListingFile.toString());
    config.setLong(DataConsistencyConstants.CONF_LABEL_TOTAL_NUMBER_OF_FILES, fileListing.getNumberOfPaths());

    validateFinalListing(pathToListingFile, context);

    LOG.info("Number of paths in the copy list: " + fileListing.getNumberOfPaths());
    // Credentials are already captured before validatePaths runs, in createInputFileListing.
    credentials = job.getCredentials();
  }

  /**
   * Sorts the final file list and reads through its entries.
   *
   * @param pathToListFile
   * @param consistencyContext
   * @throws IOException
   */
  private void validateFinalListing(Path pathToListFile, DataConsistencyContext consistencyContext) throws IOException {

    // Sorts the listing by its Text keys, the paths relative to the source root, so equal keys end
    // up next to each other.
    Path checkPath = DistCpUtils.sortListing(conf, pathToListFile);
    SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(checkPath));
    try {
      // The "*" starting key only serves as the previous key for the first record.
      Text lastKey = new Text("*");
      CopyListingFileStatus lastFileStatus = new CopyListingFileStatus();
      Text currentKey = new Text();
      while (reader.next(currentKey)) {
        // Because the file is sorted, a key equal to the previous one marks a duplicate relative
        // path; its value is read into a fresh status object.
        if (currentKey.equals(lastKey)) {
          CopyListingFileStatus currentFileStatus = new CopyListingFileStatus();
          reader.getCurrentValue(currentFileStatus);
        }
        reader.getCurrentValue(lastFileStatus);
        lastKey.set(currentKey);
      }
    } finally {
      IOUtils.closeStream(reader);
    }
  }


  /**
   * Throws IOException if either path is missing or lies under /.reserved/raw, and
   * InvalidInputException if either is a file rather than a directory.
   */
  protected void validatePaths(DataConsistencyContext consistencyContext)
          throws IOException {

    Path targetPath = consistencyContext.getTargetPath();
    FileSystem targetFS = consistencyContext.getTargetFileSystem();

    if (!targetFS.exists(targetPath)) {
      throw new IOException(targetPath + " doesn't exist");
    }

    Path srcPath = consistencyContext.getSourcePath();
    FileSystem sourceFS = consistencyContext.getSourceFileSystem();

    if (!sourceFS.exists(srcPath)) {
      throw new IOException(srcPath + " doesn't exist");
    }

    boolean targetIsFile = false;
    boolean srcIsFile = false;
    try {
      targetIsFile = targetFS.getFileStatus(targetPath).isFile();
      srcIsFile = sourceFS.getFileStatus(srcPath).isFile();

    } catch (FileNotFoundException ignored) {
      throw new InvalidInputException(srcPath + ", or " + targetPath
              + " not found");
    }

    // Both paths must be directories.
    if (srcIsFile || targetIsFile) {
      throw new InvalidInputException(srcPath + ", " + targetPath
              + " are not directories");
    }

    // Disable /.reserved/raw.
    targetPath = targetFS.makeQualified(targetPath);
    boolean targetIsReservedRaw =
            Path.getPathWithoutSchemeAndAuthority(targetPath).toString().
                    startsWith("/.reserved/raw");
    boolean sourceIsReservedRaw =
            Path.getPathWithoutSchemeAndAuthority(srcPath).toString().
                    startsWith("/.reserved/raw");
    if (targetIsReservedRaw || sourceIsReservedRaw) {
      throw new IOException("/.reserved/raw are not allowed");
    }

    // Fetches delegation tokens for the source path's file system into the job credentials, so the
    // tasks can read the source.
    if (credentials != null) {
      Path[] inputPaths = new Path[1];
      inputPaths[0] = consistencyContext.getSourcePath();
      TokenCache.obtainTokensForNamenodes(
              credentials, inputPaths, getConf());
    }

    return;
  }


  protected Path getFileListingPath() throws IOException {

    // The listing lives inside the meta folder and is removed with it by cleanup; normalize
    // collapses redundant path segments.
    String fileListPathStr = metaFolder + "/fileList.seq";
    Path path = new Path(fileListPathStr);
    return new Path(path.toUri().normalize().toString());
  }


  private Job createJob(Job job) throws IOException {

    String jobName = "dataconsistency";
    // A user-supplied mapreduce.job.name is appended, for example "dataconsistency: nightly".
    String userChosenName = getConf().get("mapreduce.job.name");
    if (userChosenName != null) {
      jobName += ": " + userChosenName;
    }
    job.setJobName(jobName);
    job.setInputFormatClass(EqualCountInputFormat.class);
    job.setJarByClass(DataConsistency.class);
    configureOutputFormat(job);
    job.setMapperClass(CheckSumMapper.class);
    // Map-only job: mapper output goes straight to DataConsistencyOutputFormat.
    job.setNumReduceTasks(0);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputFormatClass(DataConsistencyOutputFormat.class);
    return job;
  }


  /**
   * Configure the output format for the DataConsistency job.
   *
   * @param job
   * @throws IOException
   */
  private void configureOutputFormat(Job job)
          throws IOException {
    final Configuration configuration = job.getConfiguration();
    Path targetPath = context.getTargetPath();
    // The target is qualified with its own file system's URI and working directory, so a relative
    // target resolves the same way in the tasks.
    FileSystem targetFS = targetPath.getFileSystem(configuration);
    targetPath = targetPath.makeQualified(targetFS.getUri(), targetFS.getWorkingDirectory());
    DataConsistencyOutputFormat.setCommitDirectory(job, targetPath);

    // Task output goes to _logs inside the meta folder, so cleanup deletes it with that folder.
    Path logPath = new Path(metaFolder, "_logs");
    DataConsistencyOutputFormat.setOutputPath(job, logPath);
  }


  private void cleanup() {
    try {
      // Returning on null makes repeated calls harmless: createAndSubmitJob and execute may both
      // call this.
      if (metaFolder == null) {
        return;
      }
      if (jobFS != null) {
        jobFS.delete(metaFolder, true);
      }
      // Cleared even when jobFS is null, so a later call does nothing; a failed delete is only
      // logged and leaves the field set.
      metaFolder = null;
    } catch (IOException e) {
      LOG.error("Unable to cleanup meta folder: " + metaFolder, e);
    }
  }


  private Path createMetaFolderPath() throws Exception {

    // The cluster is only needed to find the staging directory and is closed right after.
    Cluster cluster = new Cluster(conf);
    Path stagingDir;
    try {
      stagingDir = JobSubmissionFiles.getStagingDir(cluster, conf);
    } finally {
      cluster.close();
    }
    // A random suffix keeps concurrent runs by the same user in separate folders.
    Path metaFolderPath = new Path(stagingDir, PREFIX + String.valueOf(RAND.nextInt()));

    if (LOG.isDebugEnabled()) {
      LOG.debug("Meta folder location: " + metaFolderPath);
    }
    // Written into the tool's conf so the job created afterwards carries the meta folder location.
    conf.set(DataConsistencyConstants.CONF_LABEL_META_FOLDER, metaFolderPath.toString());
    return metaFolderPath;
  }


  private SequenceFile.Writer getWriter(Path pathToListFile) throws IOException {
    FileSystem fs = pathToListFile.getFileSystem(getConf());
    // Deletes any listing file left at this path; the file is then created anew, uncompressed,
    // with Text keys and CopyListingFileStatus values.
    fs.delete(pathToListFile, false);
    return SequenceFile.createWriter(getConf(),
            SequenceFile.Writer.file(pathToListFile),
            SequenceFile.Writer.keyClass(Text.class),
            SequenceFile.Writer.valueClass(CopyListingFileStatus.class),
            SequenceFile.Writer.compression(SequenceFile.CompressionType.NONE));
  }


  public static void main(String[] argv) {

    DataConsistency dataConsistency;
    int exitCode;
    try {
      dataConsistency = new DataConsistency();
      // ToolRunner applies generic Hadoop options to the configuration and then calls run with the
      // remaining arguments.
      exitCode = ToolRunner.run(new Configuration(),dataConsistency,argv);
    } catch (Exception e) {
      LOG.error("Exception encountered ", e);
      exitCode = DataConsistencyConstants.UNKNOWN_ERROR;
    }

    // Read in this JVM after the job has finished.
    List<String> checkSumResult = CheckSumMapper.getResult();

    // The entries are printed only when the job succeeded; with an empty list only the success
    // message is logged.
    if (!checkSumResult.isEmpty() && exitCode == DataConsistencyConstants.SUCCESS) {

      StringBuilder inConsistentFilesInfo = new StringBuilder();
      inConsistentFilesInfo.append("\n Data InConsistent Files :" + "\n");

      for (int i = 0; i < checkSumResult.size(); i++) {
        inConsistentFilesInfo.append("\t " + checkSumResult.get(i) + "\n");
      }
      inConsistentFilesInfo.append("DataConsistency job completed Successfully");
      LOG.info(inConsistentFilesInfo.toString());
    } else if (exitCode == DataConsistencyConstants.SUCCESS) {
      LOG.info("DataConsistency job completed Successfully");
    }

    // The exit code is one of the negative DataConsistencyConstants codes on failure, so shells
    // see it modulo 256.
    System.exit(exitCode);
  }


  /**
   * Unchecked, so it passes through the IOException handlers; run catches it separately and
   * returns INVALID_ARGUMENT.
   */
  static class InvalidInputException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    InvalidInputException(String message) {
      super(message);
    }

    InvalidInputException() {
    }

    InvalidInputException(String message, Throwable cause) {
      super(message, cause);
    }
  }


}
