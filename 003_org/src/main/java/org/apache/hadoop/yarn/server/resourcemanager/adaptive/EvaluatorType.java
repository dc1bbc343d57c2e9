/*
 * Keys under which load evaluators are registered with an adaptive handler.
 */
package org.apache.hadoop.yarn.server.resourcemanager.adaptive;

public enum EvaluatorType {
  AMRM, SCHEDULER, NMRM
}
