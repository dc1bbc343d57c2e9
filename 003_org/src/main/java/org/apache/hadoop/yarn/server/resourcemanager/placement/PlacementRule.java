/*
 * Abstract base for rules that choose where a submitted application is placed. The
 * ResourceScheduler form of initialize passes control to the abstract CapacitySchedulerContext
 * form. getQueueForUser returns null unless a subclass overrides it, and getName gives the
 * concrete subclass's fully qualified class name.
 */
package org.apache.hadoop.yarn.server.resourcemanager.placement;

import java.io.IOException;

import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.ResourceScheduler;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacitySchedulerContext;

public abstract class PlacementRule {

  public abstract boolean initialize(CapacitySchedulerContext schedulerContext) throws IOException;

  // The form the served CapacityScheduler calls; a rule it returns false for is left out.
  public boolean initialize(ResourceScheduler scheduler) throws IOException {
    // The instanceof test short-circuits, so a scheduler of another kind yields false and is never
    // cast.
    return scheduler instanceof CapacitySchedulerContext && initialize((CapacitySchedulerContext) scheduler);
  }

  public abstract ApplicationPlacementContext getPlacementForApp(ApplicationSubmissionContext asc, String user) throws YarnException;

  public String getQueueForUser(String user) throws YarnException {
	    return null;
  }

  public String getName() {
    return this.getClass().getName();
  }
}
