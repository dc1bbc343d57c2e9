/*
 * Exposes one event type metrics object per resource manager event family, which callers hand to
 * the dispatchers that handle those events.
 */
package org.apache.hadoop.yarn.server.resourcemanager.event.metrics;

import org.apache.hadoop.yarn.event.EventTypeMetrics;
import org.apache.hadoop.yarn.server.resourcemanager.NodesListManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAppAttemptEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeEventType;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEventType;

/**
 * A class holding all event type metric objects.
 */
public interface EventMetricsManager {

  EventTypeMetrics<RMAppAttemptEventType> getAttemptMetrics();

  EventTypeMetrics<RMAppEventType> getAppEventTypeMetrics();

  EventTypeMetrics<RMNodeEventType> getNodeEventTypeMetrics();

  /**
   * This getter and getScheduleEventTypeMetrics share an enum type but return different objects,
   * reported under different record names in the implementation.
   */
  EventTypeMetrics<SchedulerEventType> getRMSchedulerTypeMetrics();

  EventTypeMetrics<SchedulerEventType> getScheduleEventTypeMetrics();

  /**
   * Separate from getNodesListManagerEventTypeMetrics; the async node list event processor passes
   * this one to its own dispatcher, so its counts stay apart.
   */
  EventTypeMetrics<NodesListManagerEventType> getAsyncNodeListEventTypeMetrics();

  EventTypeMetrics<RMAppManagerEventType> getAppManagerEventTypeMetrics();

  EventTypeMetrics<NodesListManagerEventType> getNodesListManagerEventTypeMetrics();
}
