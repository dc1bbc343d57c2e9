/*
 * Declares a lifecycle-managed service whose implementations decide how each node list manager
 * event is delivered.
 */
package org.apache.hadoop.yarn.server.resourcemanager.async;

import java.util.function.Consumer;

import org.apache.hadoop.service.AbstractService;
import org.apache.hadoop.yarn.server.resourcemanager.NodesListManagerEvent;

/**
 * This class process all node list manager events.
 *
 */
public abstract class NodeListManagerEventProcessor extends AbstractService {

  public NodeListManagerEventProcessor(String name) {
    super(name);
  }

  /**
   * The caller passes its own handler with the event, so an implementation can run it directly or
   * route the event elsewhere.
   */
  public abstract void process(NodesListManagerEvent event,
      Consumer<NodesListManagerEvent> ruleLocalProcessor);
}
