package org.apache.hadoop.yarn.webapp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.server.resourcemanager.webapp.PaginationConf;
import org.junit.Test;

public class TestPaginationHandler {

  private static PaginationHandler<Integer> handler(String page) {
    Configuration conf = new Configuration(false);
    conf.setLong(PaginationConf.RM_PAGINATION_THRESHOLD, 5);
    int threshold = (int) conf.getLong(PaginationConf.RM_PAGINATION_THRESHOLD,
        PaginationConf.DEFAULT_RM_PAGINATION_THRESHOLD);
    return new PaginationHandler<>(threshold, 12, page);
  }

  /**
   * Twelve rows at five a page: the rows, the header and the neighbours of a page in range, of a
   * page past the end (the last page) and of a missing or unreadable page (the first).
   */
  @Test
  public void testPagesInRangeAndPastTheEnd() {
    List<Integer> rows = new ArrayList<>();
    for (int i = 1; i <= 12; i++) {
      rows.add(i);
    }
    PaginationHandler<Integer> second = handler("2");
    assertEquals(3, second.getMaxPage());
    assertEquals("Apps 6 to 10 out of 12", second.setHeader("Apps "));
    assertEquals(Arrays.asList(6, 7, 8, 9, 10), second.getSubList(rows));
    assertEquals(1, second.prevPage());
    assertEquals(3, second.nextPage());

    PaginationHandler<Integer> past = handler("9");
    assertEquals(3, past.getCurrentPageNumber());
    assertEquals("Apps 11 to 12 out of 12", past.setHeader("Apps "));
    assertEquals(Arrays.asList(11, 12), past.getSubList(rows));
    assertEquals(3, past.nextPage());

    assertEquals("Apps 1 to 5 out of 12", handler(null).setHeader("Apps "));
    assertEquals(Arrays.asList(1, 2, 3, 4, 5), handler("x").getSubList(rows));
    assertEquals(1, handler("0").getCurrentPageNumber());
  }
}
