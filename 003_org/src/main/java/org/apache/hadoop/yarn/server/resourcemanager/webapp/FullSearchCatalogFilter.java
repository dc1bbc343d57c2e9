/*
 * Decides whether an application matches search text by taking one of its fields (id, user, name
 * or queue), chosen by the catalog, and comparing it with the chosen search type. Both the catalog
 * and the search type are parsed once in the constructor, so an unknown catalog name throws when
 * the filter is built rather than on each filter call.
 */
package org.apache.hadoop.yarn.server.resourcemanager.webapp;

import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.util.CatalogFilter;

public class FullSearchCatalogFilter
    implements CatalogFilter<RMApp> {

  private String searchContent;

  private Catalog searchCatalog;

  private SearchType searchType;

  private enum Catalog {
    ID, USER, QUEUE, NAME;

    static Catalog[] values = Catalog.values();

    /**
     * Compares against the constant names without regard to case, so "user" and "USER" both map to
     * USER; any other name throws.
     */
    static Catalog fromString(String name) {
      for (Catalog catalog : values) {
        if (catalog.toString().equalsIgnoreCase(name)) {
          return catalog;
        }
      }

      throw new IllegalArgumentException("Invalid catalog: " + name);
    }
  }

  public FullSearchCatalogFilter(
      String searchContent, String searchCatalog, String searchType) {
    this.searchContent = searchContent;
    this.searchCatalog = Catalog.fromString(searchCatalog);
    this.searchType = SearchType.fromString(searchType);
  }

  @Override
  public boolean filter(RMApp application) {
    String targetString;
    switch (searchCatalog) {
    case ID:
      targetString = application.getApplicationId().toString();
      break;
    case USER:
      targetString = application.getUser();
      break;
    case NAME:
      targetString = application.getName();
      break;
    case QUEUE:
      targetString = application.getQueue();
      break;
    // Reached only if a Catalog constant without a case is added; the throw also keeps
    // targetString definitely assigned.
    default:
      throw new IllegalArgumentException(
          "Invalid catalog: " + searchCatalog.name());
    }
    return isStringMatched(
        searchContent, targetString, searchType);
  }
}
