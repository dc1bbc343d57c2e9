/*
 * Supplies one shared instance of a CatalogFilter that overrides nothing, so it inherits the
 * default filter, which accepts every object, and the default string matcher.
 */
package org.apache.hadoop.yarn.util;

import org.apache.hadoop.classification.InterfaceAudience;

/**
 * This class is default demo of CatalogFilter interface.
 */
@InterfaceAudience.Private
public final class DefaultCatalogFilter implements CatalogFilter {
  private static CatalogFilter instance;

  private DefaultCatalogFilter() {

  }

  /**
   * The instance is created lazily on the first call. The method is synchronized so that
   * concurrent first calls still produce only one instance.
   */
  public synchronized static CatalogFilter getInstance() {
    if (null == instance) {
      instance = new DefaultCatalogFilter();
    }
    return instance;
  }
}
