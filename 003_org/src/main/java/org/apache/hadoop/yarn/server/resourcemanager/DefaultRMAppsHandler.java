package org.apache.hadoop.yarn.server.resourcemanager;

/**
 * A default RMAppsHandler that does not wait for application recovery.
 */
public class DefaultRMAppsHandler extends RMAppsHandler {
  /**
   * Returns at once, so startup proceeds without blocking on recovered applications.
   */
  @Override
  public void checkAndWaitAppsRecovery() {
  }

  @Override
  public RMAppManager createRMAppManager() {
    // Built from the resource manager's fields, which must already be set when this is called.
    return new RMAppManager(rm.rmContext, rm.scheduler, rm.masterService,
        rm.applicationACLsManager, rm.getConfig());
  }
}
