package org.apache.hadoop.yarn.server.resourcemanager.webapp;

/**
 * Configuration keys for paginating the RM application list.
 */
public class PaginationConf {
  public final static String RM_PAGINATION =
      "yarn.resourcemanager.webapp.pagination.";
  /**
   * By default, RM UI won't handle application list in pagination mode. If this
   * option is being set explicitly true, pagination is available if there are
   * too many application records.
   */
  public final static String RM_PAGINATION_ENABLE = RM_PAGINATION + "enable";
  public static final boolean DEFAULT_RM_PAGINATION_ENABLE = false;

  /**
   * The threshold of pagination mode, only valid when
   * yarn.resourcemanager.webapp.pagination.enable is set true. Pagination will
   * only take effect when resource manager gets at least as many application
   * records as the threshold.
   */
  public final static String RM_PAGINATION_THRESHOLD = RM_PAGINATION +
      "threshold";
  /**
   * Used as both the page size and the minimum app count before pagination shows.
   */
  public static final long DEFAULT_RM_PAGINATION_THRESHOLD = 5000;
}
