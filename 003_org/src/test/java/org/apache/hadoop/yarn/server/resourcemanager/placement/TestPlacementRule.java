/*
 * Runs a real ResourceManager with the CapacityScheduler and two queues, default and b. The first
 * test reads the queue placement manager's first rule and checks how it places apps from a
 * user-to-queue mapping. The second test names CarolRule in yarn.scheduler.queue-placement-rules,
 * starts the RM on free ports, and submits an app as carol through ClientRMService. It expects the
 * app to land in queue b.
 */
package org.apache.hadoop.yarn.server.resourcemanager.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.service.Service;
import org.apache.hadoop.yarn.api.protocolrecords.SubmitApplicationRequest;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacitySchedulerContext;
import org.apache.hadoop.yarn.util.Records;
import org.junit.Test;

public class TestPlacementRule {

  /**
   * The served CapacityScheduler builds its user mapping rule on the tree's PlacementRule; the rule
   * places alice's app by its mapping and leaves getQueueForUser to the base rule.
   */
  @Test
  public void testCapacitySchedulerRunsWithTheRule() throws Exception {
    YarnConfiguration conf = capacityConf();
    // "u:alice:b" maps user alice to queue b.
    conf.set("yarn.scheduler.capacity.queue-mappings", "u:alice:b");
    // With override on, the mapping replaces the "default" queue named in the submission.
    conf.setBoolean("yarn.scheduler.capacity.queue-mappings-override.enable", true);
    ResourceManager rm = new ResourceManager();
    rm.init(conf);
    try {
      // rm.init does not start the scheduler, so it is started here by hand.
      CapacityScheduler cs = (CapacityScheduler) rm.getResourceScheduler();
      cs.start();
      assertEquals(Service.STATE.STARTED, cs.getServiceState());

      PlacementRule rule =
          rm.getRMContext().getQueuePlacementManager().getPlacementRules().get(0);
      ApplicationSubmissionContext asc = Records.newRecord(ApplicationSubmissionContext.class);
      asc.setApplicationId(ApplicationId.newInstance(1L, 1));
      asc.setQueue("default");
      // bob has no mapping, so the rule returns null and leaves the app to other rules.
      assertEquals("b", rule.getPlacementForApp(asc, "alice").getQueue());
      assertNull(rule.getPlacementForApp(asc, "bob"));
      // The rule places alice through getPlacementForApp but gives null from getQueueForUser.
      assertNull(rule.getQueueForUser("alice"));
      assertEquals(UserGroupMappingPlacementRule.class.getName(), rule.getName());
    } finally {
      rm.stop();
    }
  }

  /** A rule of one's own: carol's apps go to queue b, other users' are left to other rules. */
  public static class CarolRule extends PlacementRule {
    /**
     * This rule needs nothing from the scheduler context and always reports success.
     */
    @Override
    public boolean initialize(CapacitySchedulerContext schedulerContext) {
      return true;
    }

    @Override
    public String getQueueForUser(String user) {
      // null means the rule has no queue for that user.
      return "carol".equals(user) ? "b" : null;
    }

    @Override
    public ApplicationPlacementContext getPlacementForApp(ApplicationSubmissionContext asc, String user)
        throws YarnException {
      String queue = getQueueForUser(user);
      // A null placement leaves the app to any later rule. Otherwise the app goes to the named
      // queue.
      return queue == null ? null : new ApplicationPlacementContext(queue);
    }
  }

  /** The served RM takes the rule by class name from yarn.scheduler.queue-placement-rules and places carol's app. */
  @Test
  public void testServedRmPlacesByARuleOfOnesOwn() throws Exception {
    YarnConfiguration conf = capacityConf();
    // The RM loads the rule by this class name, so CarolRule must stay public and static with a
    // no-argument constructor.
    conf.set(YarnConfiguration.QUEUE_PLACEMENT_RULES, CarolRule.class.getName());
    for (String address : new String[] {YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_SCHEDULER_ADDRESS,
        YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS, YarnConfiguration.RM_ADMIN_ADDRESS,
        YarnConfiguration.RM_WEBAPP_ADDRESS}) {
      // Port 0 lets each RM server bind a free port, so the full start does not clash with other
      // processes.
      conf.set(address, "localhost:0");
    }
    final ResourceManager rm = new ResourceManager();
    rm.init(conf);
    try {
      // Unlike the first test, the whole RM is started here, because submission goes through
      // ClientRMService.
      rm.start();
      final ApplicationSubmissionContext asc = Records.newRecord(ApplicationSubmissionContext.class);
      asc.setApplicationId(ApplicationId.newInstance(ResourceManager.getClusterTimeStamp(), 1));
      asc.setAMContainerSpec(Records.newRecord(ContainerLaunchContext.class));
      // 1024 MB and 1 vcore for the AM.
      asc.setResource(Resource.newInstance(1024, 1));
      // Running as carol makes carol the submitting user, which is the one user CarolRule maps.
      UserGroupInformation.createRemoteUser("carol").doAs(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws Exception {
          return rm.getClientRMService().submitApplication(SubmitApplicationRequest.newInstance(asc));
        }
      });
      // The submission context named no queue, so b can only come from CarolRule.
      assertEquals("b", rm.getRMContext().getRMApps().get(asc.getApplicationId()).getQueue());
    } finally {
      rm.stop();
    }
  }

  /**
   * Two children of root at 50 each, so their capacities add up to 100.
   */
  private static YarnConfiguration capacityConf() {
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RM_SCHEDULER, CapacityScheduler.class.getName());
    conf.set("yarn.scheduler.capacity.root.queues", "default,b");
    conf.set("yarn.scheduler.capacity.root.default.capacity", "50");
    conf.set("yarn.scheduler.capacity.root.b.capacity", "50");
    return conf;
  }
}
