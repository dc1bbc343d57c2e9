/*
 * Builds eight event type metrics objects once, in the constructor, and hands them out through
 * plain getters. Whether they record anything is decided by a boolean in the resource manager
 * configuration, which defaults to off. When it is on, each object is a GenericEventTypeMetrics
 * built for its enum, with its own record info and the given metrics system. When it is off, each
 * object is a DisableEventTypeMetrics. Both branches assign every field, so after construction no
 * getter returns null, and the choice stays fixed for the life of the object.
 */
package org.apache.hadoop.yarn.server.resourcemanager.event.metrics;

import static org.apache.hadoop.metrics2.lib.Interns.info;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.metrics2.MetricsInfo;
import org.apache.hadoop.metrics2.MetricsSystem;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.DisableEventTypeMetrics;
import org.apache.hadoop.yarn.event.EventTypeMetrics;
import org.apache.hadoop.yarn.event.GenericEventTypeMetrics;
import org.apache.hadoop.yarn.server.resourcemanager.NodesListManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAppAttemptEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeEventType;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEventType;

/**
 * Implementation of {@link EventMetricsManager}
 * interface.
 */
public class EventMetricsManagerImpl implements EventMetricsManager{

  // Configuration to enable metrics
  private static final String METRICS_ENABLED =
      YarnConfiguration.RM_PREFIX + "dispatcher.metrics-enabled";
  // Different event type metrics.
  private EventTypeMetrics<RMNodeEventType> nodeEventTypeMetrics;
  private EventTypeMetrics<RMAppAttemptEventType> appAttemptEventTypeMetrics;
  private EventTypeMetrics<RMAppEventType> appEventTypeMetrics;
  private EventTypeMetrics<SchedulerEventType> schedulerEventTypeMetrics;
  private EventTypeMetrics<SchedulerEventType> rmSchedulerEventTypeMetrics;
  private EventTypeMetrics<RMAppManagerEventType> appManagerEventTypeMetrics;
  private EventTypeMetrics<NodesListManagerEventType> nodesListManagerEventTypeMetrics;
  /**
   * Kept apart from nodesListManagerEventTypeMetrics so that events on the async node list path
   * are counted under their own record.
   */
  private EventTypeMetrics<NodesListManagerEventType> asyncNLMEventTypeMetrics;

  /**
   * If this stays null, initMetrics never reads the configuration, and every metric is the
   * disabled kind.
   */
  private RMContext context = null;
  private boolean isEnabled = false;

  // Different record info
  static final MetricsInfo RMAAPPATTEMPTEVENT_RECORD_INFO =
      info("RMAppAttemptEventTypeMetrics", "appattemptevent");
  /**
   * Each record info pairs a record name with a description. The two SchedulerEventType metrics
   * differ only by these, which is how they are reported separately.
   */
  static final MetricsInfo RMAPPEEVENTTYPE_RECORD_INFO =
      info("RMAppEventTypeMetrics", "appevent");
  static final MetricsInfo RMNODEEVENTYPE_RECORD_INFO =
      info("RMNodeEventTypeMetrics", "nodeevent");
  static final MetricsInfo SCHEDULEREVENTTYPE_RECORD_INFO =
      info("SchedulerEventTypeMetrics", "schedulerevent");
  static final MetricsInfo RMSCHEDULEREVENTTYPE_RECORD_INFO =
      info("RMSchedulerEventTypeMetrics", "rmschedulerevent");
  static final MetricsInfo RMAPPMANAGEREVENT_RECORD_INFO =
      info("RMAppManagerEventTypeMetrics", "appmanaagerevent");
  private static final MetricsInfo NODELISTMANAGEREVENT_RECORD_INFO =
      info("NodesListManagerEventTypeMetrics", "nodeslistmanagerevent");
  private static final MetricsInfo ASYSCNODELISTMANAGEREVENT_RECORD_INFO =
      info("AsyncNodesListManagerEventTypeMetrics", "asyncnlmevent");

  /**
   * The metrics system is used only when metrics are enabled; in the disabled branch it is never
   * touched.
   */
  public EventMetricsManagerImpl(RMContext rmContext, MetricsSystem ms) {
    context = rmContext;
    initMetrics(ms);
  }

  private void initMetrics(MetricsSystem ms) {
    // Both a null context and a null configuration leave isEnabled false. For example,
    // constructing with a null context gives eight disabled metrics without ever reading the
    // property.
    if (context != null) {
      Configuration cnf = context.getYarnConfiguration();
      isEnabled = cnf != null ?
          cnf.getBoolean(METRICS_ENABLED, false) :
          false;
    }
    if (isEnabled) {
      // Initializing metrics of different type
      appAttemptEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<RMAppAttemptEventType>().
              setMetricsInfo(RMAAPPATTEMPTEVENT_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(RMAppAttemptEventType.values()).
              setEnumClass(RMAppAttemptEventType.class).
              build();
      nodeEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<RMNodeEventType>().
              setMetricsInfo(RMNODEEVENTYPE_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(RMNodeEventType.values()).
              setEnumClass(RMNodeEventType.class).
              build();
      appEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<RMAppEventType>().
              setMetricsInfo(RMAPPEEVENTTYPE_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(RMAppEventType.values()).
              setEnumClass(RMAppEventType.class).
              build();
      // Uses the same enum as rmSchedulerEventTypeMetrics below; only the record info tells the
      // two apart.
      schedulerEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<SchedulerEventType>().
              setMetricsInfo(SCHEDULEREVENTTYPE_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(SchedulerEventType.values()).
              setEnumClass(SchedulerEventType.class).build();
      rmSchedulerEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<SchedulerEventType>().
              setMetricsInfo(RMSCHEDULEREVENTTYPE_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(SchedulerEventType.values()).
              setEnumClass(SchedulerEventType.class).build();
      appManagerEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<RMAppManagerEventType>().
              setMetricsInfo(RMAPPMANAGEREVENT_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(RMAppManagerEventType.values()).
              setEnumClass(RMAppManagerEventType.class).build();
      nodesListManagerEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<NodesListManagerEventType>().
              setMetricsInfo(NODELISTMANAGEREVENT_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(NodesListManagerEventType.values()).
              setEnumClass(NodesListManagerEventType.class).build();
      // Built the same way as nodesListManagerEventTypeMetrics, but under its own record info, so
      // each object counts the events passed to it separately.
      asyncNLMEventTypeMetrics =
          new GenericEventTypeMetrics.EventTypeMetricsBuilder<NodesListManagerEventType>().
              setMetricsInfo(ASYSCNODELISTMANAGEREVENT_RECORD_INFO).
              setMetricsSystem(ms).
              setEnumVals(NodesListManagerEventType.values()).
              setEnumClass(NodesListManagerEventType.class).build();
    } else {
      // The same class is used for every event type, so disabling needs nothing specific to each
      // enum.
      appAttemptEventTypeMetrics = new DisableEventTypeMetrics();
      nodeEventTypeMetrics = new DisableEventTypeMetrics();
      appEventTypeMetrics = new DisableEventTypeMetrics();
      schedulerEventTypeMetrics = new DisableEventTypeMetrics();
      rmSchedulerEventTypeMetrics = new DisableEventTypeMetrics();
      appManagerEventTypeMetrics = new DisableEventTypeMetrics();
      nodesListManagerEventTypeMetrics = new DisableEventTypeMetrics();
      asyncNLMEventTypeMetrics = new DisableEventTypeMetrics();
    }
  }

  /**
   * Each getter returns the single instance built in the constructor, so repeated calls share one
   * metrics object.
   */
  @Override
  public EventTypeMetrics<RMAppAttemptEventType> getAttemptMetrics() {
    return appAttemptEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<RMAppEventType> getAppEventTypeMetrics() {
    return appEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<RMNodeEventType> getNodeEventTypeMetrics() {
    return nodeEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<SchedulerEventType> getRMSchedulerTypeMetrics() {
    return rmSchedulerEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<SchedulerEventType> getScheduleEventTypeMetrics() {
    return schedulerEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<NodesListManagerEventType> getAsyncNodeListEventTypeMetrics() {
    // The object that NodeListManagerEventProcessorImpl passes to its dispatcher when it creates
    // it.
    return asyncNLMEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<RMAppManagerEventType> getAppManagerEventTypeMetrics() {
    return appManagerEventTypeMetrics;
  }

  @Override
  public EventTypeMetrics<NodesListManagerEventType> getNodesListManagerEventTypeMetrics() {
    return nodesListManagerEventTypeMetrics;
  }
}
