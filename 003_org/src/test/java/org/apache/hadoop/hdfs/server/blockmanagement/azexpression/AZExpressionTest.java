/*
 * Tests the AZ expression classes. Per-AZ replica counts are read and changed per thread, and
 * resetCurrentReplica puts back the configured counts. RangeValidator parses text against
 * inclusive double and long bounds. AZGraph reads weighted edges from one configuration key, and
 * shortPath orders a list of AZs by repeatedly taking the nearest unvisited one.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * AZ expressions with their per-thread replica counts, range checks and the AZ distance graph.
 */
public class AZExpressionTest {

  @Test
  public void replicaCountsAreKeptPerThreadAndReset() throws Exception {
    // The name is given as "az1", but getAZName returns "#az1", so a leading '#' is added when it
    // is missing. The configured counts are 2 here and 1 in the second policy, for a total of 3.
    AZExpression.DistributedAZPolicy first =
        new AZExpression.DistributedAZPolicy("az1", Arrays.asList("#az3"), 2, true);
    AZExpression expression = new AZExpression(Arrays.<AZExpression.DataCenterPolicy>asList(first,
        new AZExpression.DistributedAZPolicy("#az2", Arrays.<String>asList(), 1, false)),
        AZExpression.ExpressionType.REP, 2);
    assertEquals("#az1", first.getAZName());
    assertEquals(3, expression.getTotalReplication());
    // Only the calling thread's count drops from 2 to 1, so the total goes from 3 to 2.
    first.incrementReplicaCount(-1);
    assertEquals(2, expression.getTotalReplication());

    final AtomicInteger seen = new AtomicInteger();
    // A new thread resets and sees 3, while the main thread still sees its own lowered total of 2.
    // This shows the counts are kept per thread.
    Thread other = new Thread(() -> {
      expression.resetCurrentReplica();
      seen.set(expression.getTotalReplication());
    });
    other.start();
    other.join();
    assertEquals(3, seen.get());
    assertEquals(2, expression.getTotalReplication());
    expression.resetCurrentReplica();
    assertEquals(3, expression.getTotalReplication());
  }

  @Test
  public void rangesIncludeBothBoundsAndRefuseText() {
    assertTrue(RangeValidator.isValidRange("0.5", 0.5D, 1D));
    assertTrue(RangeValidator.isValidRange("1", 0D, 1D));
    assertFalse(RangeValidator.isValidRange("1.01", 0D, 1D));
    // "NaN" parses as a double, yet it falls in no range.
    assertFalse(RangeValidator.isValidRange("NaN", 0D, 1D));
    assertTrue(RangeValidator.isValidRange("7", 7L, 7L));
    assertFalse(RangeValidator.isValidRange("0", 1L, Integer.MAX_VALUE));
    // A fractional value is refused for a long range, even when it lies between the bounds.
    assertFalse(RangeValidator.isValidRange("1.5", 1L, 2L));
    assertFalse(RangeValidator.isValidRange("ten", 1L, 20L));
  }

  /**
   * Configuration(false) loads no default resources, so the graph comes only from the given edge
   * list.
   */
  private static AZGraph graph(String edges) throws IOException {
    Configuration conf = new Configuration(false);
    conf.set("dfs.net.topology.az.graph", edges);
    return new AZGraph(conf);
  }

  @Test
  public void graphOrdersAZsByNearestNeighbour() throws Exception {
    // Trace: from A, C (50) is nearer than B (100), so C comes next. From C, B remains at 10. The
    // result is A, C, B.
    AZGraph graph = graph("(A, B, 100);(A,C,50);(C,B,10);(D,A,5)");
    assertEquals(Arrays.asList("A", "C", "B"), graph.shortPath(Arrays.asList("A", "B", "C")));
    // D has no edge to B or C: distance 0, and the earlier AZ in the list wins the tie.
    assertEquals(Arrays.asList("A", "D", "B", "C"), graph.shortPath(Arrays.asList("A", "B", "C", "D")));
    // Edges work in both directions. From B, C (10 via the edge (C,B)) beats A (100). From C, A is
    // the one AZ left.
    assertEquals(Arrays.asList("B", "C", "A"), graph.shortPath(Arrays.asList("B", "A", "C")));
    // An AZ outside the graph is followed by the next AZ in list order.
    assertEquals(Arrays.asList("X", "B", "C", "A"), graph.shortPath(Arrays.asList("X", "B", "A", "C")));
    // and one after an AZ inside it is taken first, at distance 0
    assertEquals(Arrays.asList("A", "X", "B"), graph.shortPath(Arrays.asList("A", "X", "B")));
    // a graph of more than five AZs
    assertEquals(Arrays.asList("A", "B", "F"),
        graph("(A,B,1);(C,D,1);(E,F,1);(A,F,9)").shortPath(Arrays.asList("A", "F", "B")));

    List<String> unchanged = Arrays.asList("B", "A");
    // With no edges, the list comes back in its given order.
    assertEquals(unchanged, graph("").shortPath(unchanged));

    // These are a tuple with no weight, an entry with no parentheses, and a weight that is not a
    // number. Each must fail with one of the two caught exceptions.
    for (String bad : new String[] {"(A,B)", "A,B,1", "(A,B,far)"}) {
      try {
        graph(bad);
        fail(bad);
      } catch (IOException | NumberFormatException expected) {
        // refused
      }
    }
  }
}
