/*
 * Runs the DataConsistency tool against a one-DataNode MiniDFSCluster that all tests share. Each
 * test writes its own source and destination trees under a separate root, so the tests do not
 * interfere. RecordingDataConsistency keeps the finished Job so its counters and configuration can
 * be checked. ToolRunner returns the tool's exit code, which is compared with
 * DataConsistencyConstants.
 */
package org.apache.hadoop.tools.healthcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DataConsistency tool over a mini HDFS, with its map-only job run by the local job runner.
 */
public class DataConsistencyTest {

  /**
   * The class rule creates the folder before startCluster runs and deletes it after stopCluster.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static MiniDFSCluster cluster;
  private static FileSystem fs;

  /** Keeps the finished job so that its counters can be read. */
  private static class RecordingDataConsistency extends DataConsistency {
    /**
     * This is set only after the parent's wait returns, so it stays null if that wait throws.
     */
    private Job job;

    @Override
    public void waitForJobCompletion(Job job) throws Exception {
      super.waitForJobCompletion(job);
      this.job = job;
    }
  }

  @BeforeClass
  public static void startCluster() throws Exception {
    Configuration conf = new Configuration();
    // Pointing hadoop.tmp.dir into the temp folder keeps the local job runner's files there.
    conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop").getAbsolutePath());
    cluster = new MiniDFSCluster.Builder(conf, tmp.newFolder("dfs")).numDataNodes(1).build();
    // Waiting until the cluster is active comes before getFileSystem, so the writes do not race
    // cluster startup.
    cluster.waitActive();
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void stopCluster() {
    // The null check covers startCluster failing before the cluster was assigned.
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  private static void write(String path, String text) throws Exception {
    try (FSDataOutputStream out = fs.create(new Path(path), true)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Writes three files at depths one, two and three. Only the deepest file's text differs between
   * calls.
   */
  private static void tree(String root, String changed) throws Exception {
    write(root + "/a.txt", "alpha");
    write(root + "/d/b.txt", "beta");
    write(root + "/d/e/c.txt", changed);
  }

  private static int run(DataConsistency tool, String... args) throws Exception {
    // A fresh copy of the cluster's configuration is used, so the tool reaches the mini HDFS and
    // changes made during the run do not touch the cluster's own configuration.
    Configuration conf = new Configuration(cluster.getConfiguration(0));
    return ToolRunner.run(conf, tool, args);
  }

  @Test
  public void equalTreesGiveSuccessAndEqualCounter() throws Exception {
    tree("/eq/src", "gamma");
    tree("/eq/dst", "gamma");
    RecordingDataConsistency tool = new RecordingDataConsistency();
    // "-m 2" asks for two maps, which is checked against mapreduce.job.maps below.
    assertEquals(DataConsistencyConstants.SUCCESS, run(tool, "/eq/src", "/eq/dst", "-m", "2"));
    assertEquals(3, tool.job.getCounters().findCounter(CheckSumMapper.Counter.EQUAL).getValue());
    assertEquals(0, tool.job.getCounters().findCounter(CheckSumMapper.Counter.NOTEQUAL).getValue());
    assertEquals(2, tool.job.getConfiguration().getInt("mapreduce.job.maps", 0));
  }

  @Test
  public void changedFileIsReportedInconsistent() throws Exception {
    tree("/ch/src", "gamma");
    tree("/ch/dst", "gamma changed");
    RecordingDataConsistency tool = new RecordingDataConsistency();
    // A differing file still gives SUCCESS. The mismatch shows only in the counters: 1 NOTEQUAL
    // and 2 EQUAL.
    assertEquals(DataConsistencyConstants.SUCCESS, run(tool, "/ch/src", "/ch/dst"));
    assertEquals(1, tool.job.getCounters().findCounter(CheckSumMapper.Counter.NOTEQUAL).getValue());
    assertEquals(2, tool.job.getCounters().findCounter(CheckSumMapper.Counter.EQUAL).getValue());
    // getResult is static and lists the fully qualified source path of the differing file.
    assertTrue(CheckSumMapper.getResult().contains(fs.makeQualified(new Path("/ch/src/d/e/c.txt")).toString()));
  }

  @Test
  public void badArgumentsAndMissingPathsGiveErrorCodes() throws Exception {
    // The destination holds three files and an empty directory, and the source is an empty
    // directory.
    tree("/bad/dst", "gamma");
    fs.mkdirs(new Path("/bad/dst/extra"));
    fs.mkdirs(new Path("/bad/src"));
    // A single path is too few arguments.
    assertEquals(DataConsistencyConstants.INVALID_ARGUMENT, run(new DataConsistency(), "/bad/src"));
    // "-m" with no value after it is also refused.
    assertEquals(DataConsistencyConstants.INVALID_ARGUMENT, run(new DataConsistency(), "/bad/src", "/bad/dst", "-m"));
    // The file count check runs first, so a missing source or a count mismatch is an I/O error.
    assertEquals(DataConsistencyConstants.IOERROR, run(new DataConsistency(), "/missing", "/bad/dst"));
    // 0 source files against 3 destination files.
    assertEquals(DataConsistencyConstants.IOERROR, run(new DataConsistency(), "/bad/src", "/bad/dst"));
  }
}
