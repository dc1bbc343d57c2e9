/*
 * Routes node list manager events either to the caller's consumer, right away, or to an
 * EventDispatcher whose handler is this same object, depending on a configuration flag. On the
 * dispatched path, handle turns the NODE_UNUSABLE, NODE_USABLE and NODE_DECOMMISSIONING event
 * types into RMAppNodeUpdateEvents for each application whose final state is not yet stored.
 * serviceInit must run before process, because it reads the flag and builds both the dispatcher
 * and the consumer that feeds it. The dispatcher is started and stopped only when the flag is on.
 */
package org.apache.hadoop.yarn.server.resourcemanager.async;

import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.EventDispatcher;
import org.apache.hadoop.yarn.event.EventHandler;
import org.apache.hadoop.yarn.server.resourcemanager.NodesListManagerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppNodeUpdateEvent;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppNodeUpdateEvent.RMAppNodeUpdateType;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeListManagerEventProcessorImpl extends NodeListManagerEventProcessor
    implements EventHandler<NodesListManagerEvent> {

  private static final Logger LOG =
      LoggerFactory.getLogger(NodeListManagerEventProcessorImpl.class);

  private RMContext rmContext;
  /**
   * Replaced in serviceInit by the configured value, which defaults to false.
   */
  private boolean isAsyncEnabled = true;
  private EventDispatcher<NodesListManagerEvent> dispatcher;
  private Consumer<NodesListManagerEvent> asyncConsumer;

  // Configuration to turn on/off async processing of node list manager events.
  private static final String NODELIST_MANAGER_ASNYC_EVENT =
      YarnConfiguration.RM_PREFIX + "nodelistmanager.event.async-enable";
  /**
   * With this default, events go to the caller's consumer unless the property is set to true.
   */
  private static final boolean DEFAULT_NODELISTMANAGER_ASYC = false;

  public NodeListManagerEventProcessorImpl(RMContext context) {
    super("RMNodeListManagerEventProcessor");
    this.rmContext=context;
  }

  @Override protected void serviceInit(Configuration conf) throws Exception {
    isAsyncEnabled =
        conf.getBoolean(NODELIST_MANAGER_ASNYC_EVENT, DEFAULT_NODELISTMANAGER_ASYC);
    // The dispatcher is created and initialized even when async is off; it is only started when
    // async is on.
    this.dispatcher = createEventDispatcher();
    this.dispatcher.init(conf);
    // The consumer hands the event to the dispatcher rather than calling handle, so the work
    // happens when the dispatcher delivers it back to handle.
    this.asyncConsumer = event -> dispatcher.handle(event);
    super.serviceInit(conf);
  }

  @Override
  protected void serviceStart() throws Exception {
    if (isAsyncEnabled) {
      LOG.info("Starting dispatcher since async processing is enabled.");
      this.dispatcher.start();
    }
    super.serviceStart();
  }

  @Override
  protected void serviceStop() throws Exception {
    if (isAsyncEnabled) {
      LOG.info("Stopping dispatcher of nodelist manager events.");
      this.dispatcher.stop();
    }
    super.serviceStop();
  }

  /**
   * Protected so it can be overridden. Passing this as the handler is what routes dispatched
   * events back into handle. The metrics come from the context's event metrics manager, so
   * rmContext and that manager must be non-null by serviceInit.
   */
  protected EventDispatcher<NodesListManagerEvent> createEventDispatcher() {
    return new EventDispatcher<>(this,
        "RMNodeListManagerEventDispatcher",
        rmContext.getEventMetricsManager().getAsyncNodeListEventTypeMetrics());
  }

  @Override
  public void handle(NodesListManagerEvent event) {
    RMNode eventNode = event.getNode();
    switch (event.getType()) {
      case NODE_UNUSABLE:
        sendRMAppNodeUpdateEventToNonFinalizedApps(
            eventNode, RMAppNodeUpdateType.NODE_UNUSABLE);
        break;
      case NODE_USABLE:
        sendRMAppNodeUpdateEventToNonFinalizedApps(
            eventNode, RMAppNodeUpdateType.NODE_USABLE);
        break;
      case NODE_DECOMMISSIONING:
        sendRMAppNodeUpdateEventToNonFinalizedApps(
            eventNode, RMAppNodeUpdateType.NODE_DECOMMISSIONING);
        break;
      // Any other event type is logged and dropped, with no application notified.
      default:
        LOG.error("Ignoring invalid event type {}", event.getType());
        break;
    }
  }

  private void sendRMAppNodeUpdateEventToNonFinalizedApps(
      RMNode eventNode, RMAppNodeUpdateType appNodeUpdateType) {
    // Every application known to the context is visited on each event, so the cost grows with the
    // number of applications.
    for (RMApp app : rmContext.getRMApps().values()) {
      // Applications whose final state is already stored are skipped and get no node update.
      if (!app.isAppFinalStateStored()) {
        app.handle(
            new RMAppNodeUpdateEvent(app.getApplicationId(), eventNode,
                appNodeUpdateType));
      }
    }
  }

  /**
   * When async is on, the given syncConsumer is ignored and the event goes to the dispatcher;
   * otherwise the event is passed straight to syncConsumer on the calling thread.
   */
  @Override
  public void process(NodesListManagerEvent event,
      Consumer<NodesListManagerEvent> syncConsumer) {
    if (isAsyncEnabled) {
      this.asyncConsumer.accept(event);
    } else {
      syncConsumer.accept(event);
    }
  }
}
