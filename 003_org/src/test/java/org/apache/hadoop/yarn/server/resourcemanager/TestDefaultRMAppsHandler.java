/*
 * Checks DefaultRMAppsHandler against an initialised but unstarted ResourceManager. It sets the
 * handler's rm field by hand, calls checkAndWaitAppsRecovery, then submits an unmanaged-AM app
 * through the RMAppManager it creates. It expects the app to show up in the RM context's app map
 * under the submitting user.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.util.Records;
import org.junit.Test;

public class TestDefaultRMAppsHandler {

  /**
   * The handler does not wait for recovery, and the app manager it makes submits into the RM's
   * own context.
   */
  @Test
  public void testAppManagerWorksOnTheRM() throws Exception {
    YarnConfiguration conf = new YarnConfiguration();
    // A single queue, default, at full capacity, which the submitted app names.
    conf.set("yarn.scheduler.capacity.root.queues", "default");
    conf.set("yarn.scheduler.capacity.root.default.capacity", "100");
    ResourceManager rm = new ResourceManager();
    // The RM is only initialised, not started.
    rm.init(conf);
    try {
      DefaultRMAppsHandler handler = new DefaultRMAppsHandler();
      // The handler's rm field is set directly, with no setter, before any other call on the
      // handler.
      handler.rm = rm;
      handler.checkAndWaitAppsRecovery();
      RMAppManager appManager = handler.createRMAppManager();

      ApplicationSubmissionContext asc = Records.newRecord(ApplicationSubmissionContext.class);
      ApplicationId appId = ApplicationId.newInstance(1L, 1);
      asc.setApplicationId(appId);
      asc.setApplicationName("sleep");
      asc.setQueue("default");
      asc.setUnmanagedAM(true);
      asc.setAMContainerSpec(Records.newRecord(ContainerLaunchContext.class));
      // "alice" is passed as the submitting user and is expected back on the RMApp.
      appManager.submitApplication(asc, System.currentTimeMillis(), "alice");
      assertEquals("alice", rm.getRMContext().getRMApps().get(appId).getUser());
    } finally {
      // Stopping in finally releases the RM's services even when an assertion fails.
      rm.stop();
    }
  }
}
