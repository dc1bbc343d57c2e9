package org.apache.hadoop.mapreduce.rule;

import org.apache.hadoop.mapreduce.Job;

/**
 * Rule Engine.
 */
public interface ResourceRule {

  //Method to apply the rules for job class
  void apply(Job job);
}
