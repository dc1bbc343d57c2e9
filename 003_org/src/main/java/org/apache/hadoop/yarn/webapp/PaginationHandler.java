package org.apache.hadoop.yarn.webapp;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Computes page bounds for a table of totalCount rows shown paginationThreshold rows at a time,
 * with the page taken from a raw URL parameter.
 */
public class PaginationHandler<T> {
  private int paginationThreshold;
  private int totalCount;
  private String pageNumber;
  private int currentPage;
  private int maxPage;

  public PaginationHandler(int paginationThreshold, int totalCount,
                           String pageNumber) {
    this.paginationThreshold = paginationThreshold;
    this.totalCount = totalCount;
    this.pageNumber = pageNumber;
  }

  /**
   * Get the current page number based on the provided parameter pageNumber in URL
   * @return current page number
   */
  public int getCurrentPageNumber() {
    // The page number is clamped into 1..max page. It is also stored in currentPage, which
    // getDisplayEnd reads.
    int currentMaxPage = getMaxPage();
    currentPage = 0;
    if (pageNumber == null) {
      // No page parameter means the first page.
      currentPage = 1;
      return 1;
    }
    try {
      currentPage = Integer.parseInt(pageNumber);
      if (currentPage < 1) {
        currentPage = 1;
      } else if (currentPage > currentMaxPage) {
        // With 12 rows at 5 per page the max is 3, so a request for page 9 shows page 3. With zero
        // rows the max is 0, and any page becomes 1.
        currentPage = Math.max(currentMaxPage, 1);
      }
    } catch (NumberFormatException ne) {
      // Text that is not a number falls back to the first page instead of failing.
      currentPage = 1;
    }
    return currentPage;
  }

  /**
   * Get the total number of pages we can have in the current table
   * @return maximum page number we can have
   */
  public int getMaxPage() {
    // A threshold of zero avoids dividing by zero and treats everything as a single page.
    if (paginationThreshold == 0) {
      maxPage = 1;
      return 1;
    }
    // Rounded up so a partial last page counts: 12 rows at 5 per page gives 3 pages.
    maxPage = (int) Math.ceil((double) totalCount / paginationThreshold);
    return maxPage;
  }

  /**
   * Get the starting entry that should be displayed in the current table.
   * @return the starting entry
   */
  public int getDisplayStart() {
    // This is a 1-based row index. Page 3 at 5 per page starts at row 11.
    return (getCurrentPageNumber() - 1) * paginationThreshold + 1;
  }

  /**
   * Get the ending entry that should be displayed in the current table.
   * @return the ending entry
   */
  public int getDisplayEnd() {
    // Uses currentPage as left by the last getCurrentPageNumber call, so call getDisplayStart
    // first. Page 3 of 12 rows ends at min(15, 12) = 12.
    if (paginationThreshold == 0) {
      return totalCount;
    }
    return Math.min(currentPage * paginationThreshold, totalCount);
  }

  /**
   * Compute the previous page number of the current page. Can not return less than 1.
   * @return the previous page number of the current page
   */
  public int prevPage() {
    return Math.max(getCurrentPageNumber() - 1, 1);
  }

  /**
   * Compute the nextPage page number of the current page.
   * @return the next page number of the current page
   */
  public int nextPage() {
    // Uses maxPage as left by the last getMaxPage call, which getCurrentPageNumber makes.
    return Math.min(getCurrentPageNumber() + 1, maxPage);
  }

  /**
   * set header for tables. (e.g, one to five out of five)
   * @param header current header
   */
  public String setHeader(String header) {
    // The header text is prefixed as given, producing e.g. "header11 to 12 out of 12".
    return header + getDisplayStart() + " to " + getDisplayEnd()
            + " out of " + totalCount;
  }

  /**
   * return the script to support Go functionality in tables
   * @return the script to support GO functionality in tables
   */
  public String getScript() {
    // The go link stays disabled until the jump box holds only digits. A click then appends those
    // digits to the link's href.
    String script = "$(document).ready(function(){" +
            "reg=/^\\d+$/;" +
            "$(\".goto:first\").css(\"pointer-events\",\"none\");" +
            "$(\".jump_to:first\").keyup(function() {" +
            "if (reg.test($(\".jump_to\")[0].value)) {" +
            "$(\".goto:first\").css(\"pointer-events\",\"auto\");" +
            "} else {$(\".goto:first\").css(\"pointer-events\",\"none\");" +
            "}});" +
            "$(\".goto:first\").click(function() {" +
            "if (reg.test($(\".jump_to\")[0].value)) {" +
            "$(\".goto\")[0].href = $(\".goto\")[0].href" +
            " + $(\".jump_to\")[0].value;}});" +
            "});";
    return script;
  }

  /**
   * return the style for the <td></td> in the table body that contains the pagination information.
   * @return the css style for the <td></td>
   */
  public String getPageStyle() {
    String style = "width:2em; border-style: dotted; " +
            "border-color:black; border-width:0.1em;margin-right:0.5em;";
    return style;
  }

  /**
   * Return a sublist of the collection based on the the starting point and ending point
   * we want to display. (e.g, display attempt 1 to 5)
   * @param set the collection to be displayed
   * @return a sublist of the input collection based on the pagination settings.
   */
  public Collection<T> getSubList(Collection<T> set) {
    List<T> attempts = set.stream().collect(Collectors.toList());
    // getDisplayStart runs first so currentPage is set before getDisplayEnd reads it. The 1-based
    // start becomes the 0-based inclusive index, and the end is exclusive.
    return attempts.subList(getDisplayStart()-1, getDisplayEnd());
  }

}
