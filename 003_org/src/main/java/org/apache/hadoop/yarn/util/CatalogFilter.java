package org.apache.hadoop.yarn.util;

import org.apache.hadoop.classification.InterfaceAudience;

/**
 * This is an interface to help filter databases/clusters. It determines whether a
 * database/cluster is accepted and offers string matching for searches.
 * @param <T> can be database/cluster.
 */
@InterfaceAudience.Private
public interface CatalogFilter<T> {
  /**
   * Names are matched case-insensitively by fromString, so "exact_search" and "EXACT_SEARCH" both
   * resolve.
   */
  enum SearchType
  {
    /**
     * exact search.
     */
    EXACT_SEARCH,
    /**
     * pattern search.
     */
    PATTERN_SEARCH;

    /**
     * Cached once so each fromString call loops over one shared array instead of cloning a new one
     * from values().
     */
    private static SearchType[] values;
    static {
      values = SearchType.values();
    }

    public static SearchType fromString(String name) {
      for(SearchType filterType: values) {
        if (filterType.toString().equalsIgnoreCase(name)) {
          return filterType;
        }
      }
      // Unknown or null names fail here rather than falling back to a default type.
      throw new IllegalArgumentException("Invalid Search Type: " + name);
    }
  }

  /**
   * whether a filter is accept.
   * @param object can be database/cluster object.
   * @return true indicate accept this object. Otherwise, not accept.
   */
  default boolean filter(T object) {
    // By default every object is accepted; implementations narrow this.
    return true;
  }


  /**
   * Returns whether targetString matches searchString under the given search type.
   */
  default boolean isStringMatched(String searchString, String targetString,
                         SearchType searchType) {

    // A null or empty target never matches, even against an empty search string.
    if (targetString == null || targetString.isEmpty()) {
      return false;
    }
    switch (searchType) {
      case EXACT_SEARCH:
        // Exact search ignores case, so "Foo" matches "foo".
        return targetString.equalsIgnoreCase(searchString);
      case PATTERN_SEARCH:
        // Pattern search is a plain, case-sensitive substring test: "abc" contains "b", but not
        // "B".
        return targetString.contains(searchString);
      default:
        throw new IllegalArgumentException("Invalid Search Type: " +
                searchType.name());
    }
  }
}
