/*
 * Derives a node heartbeat interval from node event load. evaluate divides the node STATUS_UPDATE
 * event count by the active node-manager count, raised to a configured minimum, and clamps the
 * quotient into a weight. It stores weight times the base heartbeat interval. The weight bounds
 * are the configured max and min intervals divided by the base interval. A zero in any of these
 * settings resets all of them to defaults. The lifecycle methods do nothing, and isStopped always
 * returns false.
 */
package org.apache.hadoop.yarn.server.resourcemanager.adaptive;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.ClusterMetrics;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.event.metrics.EventMetricsManager;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeEventType;

public class NMLoadEvaluator implements LoadEvaluator{

  private static final Log LOG =
      LogFactory.getLog(NMLoadEvaluator.class);
  private EventMetricsManager metricsManager;
  /**
   * Holds 1000 until the first evaluate that finds active nodes; runs with zero active nodes leave
   * the previous value in place.
   */
  private AtomicLong heartBeatInterval = new AtomicLong(1000);
  private long oldHBInterval;
  private int minNumberOfNodes;
  private long maxWeight;
  private long minWeight;
  private RMContext rmContext;
  private long nmrmHBInterval;
  private static final String MIN_NUMBER_OF_NODES =
      YarnConfiguration.RM_PREFIX +
      "nmloadevaluator.min-number-of-nodes";
  private static final String NODES_MAX_HBINTERVAL =
      YarnConfiguration.RM_PREFIX +
      "nodemanagers.heartbeat-max-interval-ms";
  private static final String NODES_MIN_HBINTERVAL =
      YarnConfiguration.RM_PREFIX +
      "nodemanagers.heartbeat-min-interval-ms";
  private static final String LOGSTR =
      "NMLoadEvaluator load is greater than one. "
          + "metricsCount=%s; activeNMs=%s; heartBeatInterval=%s";
  String LOGFORMAT = "metricsCount=%s;activeNMs=%s;weight=%s";
  private static final int DEF_MIN_NUMBEROF_NODES = 100;

  public NMLoadEvaluator(RMContext context) {
    this.rmContext = context;
    this.metricsManager = context.getEventMetricsManager();
    Configuration conf = rmContext.getYarnConfiguration();
    nmrmHBInterval =
        conf.getLong(YarnConfiguration.RM_NM_HEARTBEAT_INTERVAL_MS,
            YarnConfiguration.DEFAULT_RM_NM_HEARTBEAT_INTERVAL_MS);
    minNumberOfNodes =
        conf.getInt(MIN_NUMBER_OF_NODES, DEF_MIN_NUMBEROF_NODES);
    // a zero interval leaves the weights at zero, so defaults are applied below
    if (nmrmHBInterval != 0) {
      // Integer division: a max of 5000 with a base of 1000 gives a maxWeight of 5. A min of 500
      // gives 0, which triggers resetToDefault.
      maxWeight = conf.getLong(NODES_MAX_HBINTERVAL, 1000L) / nmrmHBInterval;
      minWeight = conf.getLong(NODES_MIN_HBINTERVAL, 1000L) / nmrmHBInterval;
    }
    checkConfigurations();
  }

  private void checkConfigurations() {
    if (nmrmHBInterval == 0 ||
                  maxWeight == 0 || minWeight == 0 || minNumberOfNodes == 0) {
      resetToDefault();
    }
  }

  private void resetToDefault() {
    nmrmHBInterval = YarnConfiguration.DEFAULT_RM_NM_HEARTBEAT_INTERVAL_MS;
    maxWeight = 1000L / nmrmHBInterval;
    minWeight = 1000L / nmrmHBInterval;
    minNumberOfNodes = DEF_MIN_NUMBEROF_NODES;
    LOG.warn("One of the configuration found zero for "
        + "NMLoadEvaluator. Resetted all to default.");
  }

  @Override
  public void evaluate() {
    int activeNMs = getNumActiveNMs();
    long metricsCount = getNodeEventMetricsCount();
    if (activeNMs == 0) {
      return;
    }
    // The node count is raised to the configured floor. For example, 10 active nodes with a floor
    // of 100 divides by 100, which keeps small clusters from getting large per-node ratios.
    if (activeNMs < minNumberOfNodes) {
      activeNMs = minNumberOfNodes;
    }
    // Trace with maxWeight 5, minWeight 1 and 100 nodes: a count of 800 gives 8, capped to 5; 350
    // gives 3; 50 gives 0, which is not above 1, so weight stays 1. A quotient equal to minWeight
    // also leaves weight at 1.
    long weight = 1;
    if (metricsCount / activeNMs > (maxWeight)) {
      weight = maxWeight;
    } else if ((metricsCount / activeNMs) > minWeight) {
      weight = (metricsCount / activeNMs);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format(LOGFORMAT, metricsCount, activeNMs, weight));
    }
    heartBeatInterval.set(weight * nmrmHBInterval);
    // Weight is at least 1, so the new interval is never below the base; a warning is therefore
    // logged whenever the value changes.
    if (oldHBInterval != heartBeatInterval.get()) {
      if (heartBeatInterval.get() >= nmrmHBInterval) {
        LOG.warn(String.format(LOGSTR, metricsCount, activeNMs,
                                                          heartBeatInterval));
      }
    }
    oldHBInterval = heartBeatInterval.get();
  }

  @VisibleForTesting
  public long getNodeEventMetricsCount() {
    // Reads the STATUS_UPDATE count from the event metrics manager taken from RMContext.
    return metricsManager.getNodeEventTypeMetrics().
        get(RMNodeEventType.STATUS_UPDATE);
  }

  @VisibleForTesting
  public int getNumActiveNMs() {
    // Uses the process-wide ClusterMetrics instance, not the RMContext.
    return ClusterMetrics.getMetrics().getNumActiveNMs();
  }

  @Override
  public Long getResult() {
    return heartBeatInterval.get();
  }

  @Override
  public void stop() {
    
  }

  @Override
  public void start() {
    
  }

  @Override
  public boolean isStopped() {
    return false;
  }
}
