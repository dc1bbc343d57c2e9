package org.apache.hadoop.tools.healthcheck;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Writes the mappers' FAIL lines as text under the output path (null keys write the value alone)
 * and hands the target root to CheckSumMapper.
 */
public class DataConsistencyOutputFormat extends TextOutputFormat<Text, Text> {

  /**
   * Sets the target directory that CheckSumMapper resolves the relative source paths against.
   */
  public static void setCommitDirectory(Job job, Path commitDirectory) {
    job.getConfiguration().set(DataConsistencyConstants.CONF_LABEL_TARGET_FINAL_PATH,
            commitDirectory.toString());
  }
}
