/*
 * Builds RMAppImpl objects straight into an RMContextImpl's app map, without a running RM, and
 * runs FullSearchCatalogFilter over them. The catalog and mode arguments are read without regard
 * to case. An exact search matches the whole value ignoring case, and a pattern search matches a
 * case-sensitive part of it. DefaultCatalogFilter accepts every app, and an unknown catalog fails
 * in the constructor.
 */
package org.apache.hadoop.yarn.server.resourcemanager.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppImpl;
import org.apache.hadoop.yarn.util.CatalogFilter;
import org.apache.hadoop.yarn.util.DefaultCatalogFilter;
import org.apache.hadoop.yarn.util.Records;
import org.junit.Test;

public class TestFullSearchCatalogFilter {

  /**
   * The app is created with most collaborators null and put into the map directly, skipping
   * submission and the app state machine. The id is the cluster timestamp 1 plus the given number.
   */
  private static void addApp(RMContextImpl context, int id, String name, String user,
      String queue) {
    ApplicationId appId = ApplicationId.newInstance(1L, id);
    RMApp app = new RMAppImpl(appId, context, context.getYarnConfiguration(), name, user, queue,
        Records.newRecord(ApplicationSubmissionContext.class), null, null, 0L, "MAPREDUCE", null,
        null);
    context.getRMApps().put(appId, app);
  }

  /**
   * Names are sorted in natural String order, so upper case comes first: "WordCount-big" sorts
   * before "terasort" and "wordcount". This makes the result independent of the map's order.
   */
  private static List<String> search(RMContextImpl context, CatalogFilter<RMApp> filter) {
    return context.getRMApps().values().stream().filter(filter::filter)
        .map(RMApp::getName).sorted().collect(Collectors.toList());
  }

  /**
   * The RM's apps are matched by user, queue, id and name: exactly (any case) or by a
   * case-sensitive part; the default filter takes every app and an unknown catalog is refused.
   */
  @Test
  public void testMatchesAppsByCatalog() {
    // Only a dispatcher is supplied, which is enough for the RMAppImpl constructor used by addApp.
    RMContextImpl context = new RMContextImpl(new AsyncDispatcher(), null, null, null, null,
        null, null, null, null);
    context.setYarnConfiguration(new YarnConfiguration());
    addApp(context, 1, "wordcount", "alice", "default");
    addApp(context, 2, "WordCount-big", "bob", "batch");
    addApp(context, 12, "terasort", "alice", "batch");

    // "ALICE" matches the user alice ignoring case, and the result holds both of alice's apps.
    assertEquals(list("terasort", "wordcount"),
        search(context, new FullSearchCatalogFilter("ALICE", "user", "exact_search")));
    assertEquals(list("WordCount-big", "terasort"),
        search(context, new FullSearchCatalogFilter("batch", "QUEUE", "EXACT_SEARCH")));
    // An exact search matches the whole name, so "WordCount-big" is left out.
    assertEquals(list("wordcount"),
        search(context, new FullSearchCatalogFilter("WORDCOUNT", "name", "exact_search")));
    // A pattern search is case-sensitive, so "word" is not found in "WordCount-big".
    assertEquals(list("wordcount"),
        search(context, new FullSearchCatalogFilter("word", "name", "pattern_search")));
    // The ids read application_1_0001, application_1_0002 and application_1_0012. Only the first
    // two contain "_000".
    assertEquals(list("WordCount-big", "wordcount"),
        search(context, new FullSearchCatalogFilter("_000", "id", "pattern_search")));
    // The app numbered 12 is written with four digits in its id string.
    assertEquals(list("terasort"),
        search(context, new FullSearchCatalogFilter("application_1_0012", "id", "exact_search")));
    assertEquals(list("WordCount-big", "terasort", "wordcount"),
        search(context, DefaultCatalogFilter.getInstance()));
    try {
      new FullSearchCatalogFilter("alice", "owner", "exact_search");
      fail("an unknown catalog is refused");
    } catch (IllegalArgumentException e) {
      assertEquals("Invalid catalog: owner", e.getMessage());
    }
  }

  private static List<String> list(String... names) {
    return Arrays.asList(names);
  }
}
