package org.apache.hadoop.yarn.server.resourcemanager.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.service.Service;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler;
import org.apache.hadoop.yarn.util.Records;
import org.junit.Test;

public class TestPlacementRule {

  /**
   * The served CapacityScheduler builds its user mapping rule on the tree's PlacementRule; the rule
   * places alice's app by its mapping and leaves getQueueForUser to the base rule.
   */
  @Test
  public void testCapacitySchedulerRunsWithTheRule() throws Exception {
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RM_SCHEDULER, CapacityScheduler.class.getName());
    conf.set("yarn.scheduler.capacity.root.queues", "default,b");
    conf.set("yarn.scheduler.capacity.root.default.capacity", "50");
    conf.set("yarn.scheduler.capacity.root.b.capacity", "50");
    conf.set("yarn.scheduler.capacity.queue-mappings", "u:alice:b");
    conf.setBoolean("yarn.scheduler.capacity.queue-mappings-override.enable", true);
    ResourceManager rm = new ResourceManager();
    rm.init(conf);
    try {
      CapacityScheduler cs = (CapacityScheduler) rm.getResourceScheduler();
      cs.start();
      assertEquals(Service.STATE.STARTED, cs.getServiceState());

      PlacementRule rule =
          rm.getRMContext().getQueuePlacementManager().getPlacementRules().get(0);
      ApplicationSubmissionContext asc = Records.newRecord(ApplicationSubmissionContext.class);
      asc.setApplicationId(ApplicationId.newInstance(1L, 1));
      asc.setQueue("default");
      assertEquals("b", rule.getPlacementForApp(asc, "alice").getQueue());
      assertNull(rule.getPlacementForApp(asc, "bob"));
      assertNull(rule.getQueueForUser("alice"));
      assertEquals(UserGroupMappingPlacementRule.class.getName(), rule.getName());
    } finally {
      rm.stop();
    }
  }
}
