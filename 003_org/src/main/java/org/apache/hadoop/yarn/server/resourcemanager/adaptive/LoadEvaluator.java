/*
 * Contract for a load source whose evaluate call recomputes the value that getResult reports.
 */
package org.apache.hadoop.yarn.server.resourcemanager.adaptive;

public interface LoadEvaluator {

  void evaluate();

  Long getResult();
  
  void stop();
  
  void start();
  
  boolean isStopped();

}
