package org.apache.hadoop.yarn.server.resourcemanager;

/**
 * Makes the resource manager's application manager and decides whether startup waits for the
 * recovery of applications.
 */
public abstract class RMAppsHandler {
  /**
   * The resource manager this handler works for; its owner sets it.
   */
  protected ResourceManager rm;

  public abstract void checkAndWaitAppsRecovery();

  public abstract RMAppManager createRMAppManager();
}
