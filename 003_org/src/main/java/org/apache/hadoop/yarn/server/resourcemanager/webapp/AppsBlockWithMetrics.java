/*
 * Renders the metrics overview table, then the paginated applications block below it.
 */
package org.apache.hadoop.yarn.server.resourcemanager.webapp;

import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

class AppsBlockWithMetrics extends HtmlBlock {

  @Override
  public void render(Block html) {
    html.__(MetricsOverviewTable.class);
    html.__(RMAppsPaginatedBlock.class);
  }
}
