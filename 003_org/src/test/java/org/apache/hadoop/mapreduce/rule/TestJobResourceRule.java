package org.apache.hadoop.mapreduce.rule;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.junit.Test;

public class TestJobResourceRule {

  private static int amMemoryAfterRule(String policy) throws Exception {
    Configuration conf = new Configuration();
    conf.set("mapreduce.job.am.memory.policy", policy);
    conf.setInt(MRJobConfig.NUM_MAPS, 4);
    conf.setInt(MRJobConfig.NUM_REDUCES, 2);
    Job job = Job.getInstance(conf);
    new JobResourceRule().apply(job);
    return job.getConfiguration().getInt("yarn.app.mapreduce.am.resource.mb", -1);
  }

  /**
   * Six tasks over a base of one at three tasks a step add two steps of 500 MB to the 1536 MB
   * default; a policy that does not fit the pattern leaves the default.
   */
  @Test
  public void testAmMemoryFromPolicy() throws Exception {
    assertEquals(2536, amMemoryAfterRule("1:3:500,1536:3072"));
    assertEquals(3072, amMemoryAfterRule("1:3:1000,1536:3072"));
    assertEquals(1536, amMemoryAfterRule("1:3:500"));
  }
}
