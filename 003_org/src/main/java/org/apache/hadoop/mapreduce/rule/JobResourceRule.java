package org.apache.hadoop.mapreduce.rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies all job level rules for memory policy optimization.
 */
public class JobResourceRule implements ResourceRule {

  private static final Logger LOG = LoggerFactory.getLogger(JobResourceRule.class);

  private static final String MAPREDUCE_AM_MEMORY_POLICY = "mapreduce.job.am.memory.policy";

  //pattern for Container memory rule:BaseTaskCount:StepTaskCount:StepMemory,MinMemory:maxMemory
  //like: 1:3:500,1536:3072
  private static final String PATTERN = "^(\\d+):(\\d+):(\\d+),(\\d+):(\\d+)$";

  /**
   * Replaced on every apply call that matches, so one instance shared across threads can race.
   */
  private Policy<Job> policy;

  /**
   * Different fields for policy
   * one field is like: BaseTaskCount:StepTaskCount:StepMemory
   * the other is like: MinMemory:maxMemory
   */
  enum FieldVal {
    BASETASKCOUNT(0),
    TASKSTEP(1),
    TASKMEMORYSTEP(2),
    /**
     * Index restarts at 0 because min and max come from the second comma section.
     */
    MINMEMORY(0),
    MAXMEMORY(1);

    private int index;

    FieldVal(int index) {
      this.index = index;
    }
  }

  @Override public void apply(final Job job) {
    Configuration conf = job.getConfiguration();
    if (null == conf) {
      return;
    }
    //check if policy is present or not
    final String val = conf.get(MAPREDUCE_AM_MEMORY_POLICY);
    if (val == null) {
      return;
    }
    //A regex check is being added to check if the policy string is of expected format
    // If not pattern matching, leave the appmaster container unchanged
    Pattern pattern = Pattern.compile(PATTERN);
    Matcher matcher = pattern.matcher(val);
    // The regex guarantees two comma sections of three and two digit groups, so the splits and
    // indexes below cannot go out of range; Integer.parseInt still throws on digit strings beyond
    // int range.
    if (!matcher.matches()) {
      return;
    }

    //Else prepare the policy
    String[] section = val.split(",");
    String[] section1 = section[0].split(":");
    String[] section2 = section[1].split(":");
    policy = new AMMemPolicy(Integer.parseInt(section1[FieldVal.BASETASKCOUNT.index]),
        Integer.parseInt(section1[FieldVal.TASKSTEP.index]),
        Integer.parseInt(section1[FieldVal.TASKMEMORYSTEP.index]),
        Integer.parseInt(section2[FieldVal.MINMEMORY.index]),
        Integer.parseInt(section2[FieldVal.MAXMEMORY.index]));
    policy.apply(job);
  }

  private static class AMMemPolicy implements Policy<Job> {

    //For ex: 1:3:500,1536:3072
    private int baseTaskCount;
    private int taskStepCount;
    private int taskMemStep;
    private int taskMinMemory;
    private int taskMaxMemory;

    AMMemPolicy(final int baseTc, final int taskSpc, final int taskMemstep, final int taskMinmem,
        final int taskMaxmem) {
      baseTaskCount = baseTc;
      taskMaxMemory = taskMaxmem;
      taskMinMemory = taskMinmem;
      taskMemStep = taskMemstep;
      taskStepCount = taskSpc;
    }

    @Override public void apply(final Job job) {
      // Zero or negative fields are rejected, which also keeps taskStepCount from dividing by zero
      // below.
      if (baseTaskCount <= 0 || taskStepCount <= 0 || taskMemStep <= 0 || taskMinMemory <= 0
          || taskMaxMemory <= 0) {
        LOG.debug("Any one of the value in the AM memory policy is <= 0");
        return;
      }
      if (taskMinMemory > taskMaxMemory) {
        LOG.debug("Task minimum memory: {} is greater than task maximum memory: {}", taskMinMemory,
            taskMaxMemory);
        return;
      }

      Configuration conf = job.getConfiguration();
      int mapTaskcount = conf.getInt(MRJobConfig.NUM_MAPS, 0);
      int redTaskcount = conf.getInt(MRJobConfig.NUM_REDUCES, 0);
      // When the job sets no AM memory, 1536 MB is taken as the starting point.
      int currentAMMemory =
          conf.getInt(MRJobConfig.MR_AM_VMEM_MB, 1536);
      int totalTasks = mapTaskcount + redTaskcount;

      //If total scheduled task count is less than base task count, do nothing.
      if (totalTasks < baseTaskCount) {
        LOG.debug("Total task count: {} is less than base task count: {}", totalTasks,
            baseTaskCount);
        return;
      }

      //if the scheduled task count is greater than equal to base task count, increase memory by one step memory per started block of step tasks
      int diffTasks = totalTasks - baseTaskCount;
      // Ceiling of diffTasks / taskStepCount: each started block of step tasks adds one step, e.g.
      // 5 extra tasks with step 3 give weight 2.
      int weight = (diffTasks % taskStepCount == 0) ?
          (diffTasks / taskStepCount) :
          (diffTasks / taskStepCount) + 1;
      // Example with 1:3:500,1536:3072 and 1536 MB current, 6 tasks: diff 5, weight 2, 1536 + 1000
      // = 2536 MB. Large counts can overflow int here.
      int amTemp = currentAMMemory + (weight * taskMemStep);
      // Bounds are exclusive: a result equal to or below the minimum leaves the configured value
      // unchanged, and reaching the maximum is capped below.
      if (amTemp > taskMinMemory && amTemp < taskMaxMemory) {
        conf.setInt(MRJobConfig.MR_AM_VMEM_MB, amTemp);
      } else if (amTemp >= taskMaxMemory) {
        amTemp = taskMaxMemory;
        conf.setInt(MRJobConfig.MR_AM_VMEM_MB, amTemp);
      }
      // Logged even when nothing was set, so the value shown may differ from the configuration.
      LOG.info("Applicationmaster memory optimized based on policy {}", amTemp);
    }
  }

  private interface Policy<T> {
    void apply(T t);
  }

}
