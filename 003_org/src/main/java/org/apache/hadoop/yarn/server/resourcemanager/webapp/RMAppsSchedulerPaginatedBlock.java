/*
 * Adds server-side paging to the applications block. When paging is enabled in configuration,
 * fetchData asks the client RM service for a single page of applications, and doPagination draws a
 * warning and navigation links once the total reaches the threshold. The request is shaped by the
 * page parameters app.state, openQueues, page.number and the start-time range. doPagination reads
 * the page number and the start, end and total counts that fetchData stores, so those must be
 * fetched first. The threshold also serves as the page size given to PaginationHandler.
 */
package org.apache.hadoop.yarn.server.resourcemanager.webapp;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.EnumSet;

import org.apache.commons.lang.math.LongRange;
import org.apache.hadoop.yarn.api.protocolrecords.GetApplicationsRequest;
import org.apache.hadoop.yarn.api.protocolrecords.GetApplicationsResponse;
import org.apache.hadoop.yarn.api.protocolrecords.PaginationRequest;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.webapp.BadRequestException;
import org.apache.hadoop.yarn.webapp.PaginationHandler;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class RMAppsSchedulerPaginatedBlock extends RMAppsBlock {
  Collection<ApplicationReport> appsInQueueReports;
  int totalApps;
  PaginationHandler pagination;
  protected long paginationThreshold;
  protected boolean paginationEnabled;
  /**
   * These three counts are set only from the response's pagination part and stay zero if it never
   * has one.
   */
  protected int appRetrieveStart;
  protected int appRetrieveEnd;
  protected int totalAppsCount;
  /**
   * Page asked for by page.number; it stays 1 when that parameter is absent.
   */
  protected int pageNubmer = 1;
  private ResourceManager rm;

  @Inject RMAppsSchedulerPaginatedBlock(ResourceManager rm, View.ViewContext ctx) {
    super(rm, ctx);
    this.rm = rm;
    paginationEnabled = rm.getConfig()
        .getBoolean(PaginationConf.RM_PAGINATION_ENABLE,
            PaginationConf.DEFAULT_RM_PAGINATION_ENABLE);
    paginationThreshold = rm.getConfig()
        .getLong(PaginationConf.RM_PAGINATION_THRESHOLD,
            PaginationConf.DEFAULT_RM_PAGINATION_THRESHOLD);
    // A zero or negative threshold falls back to the default of 5000, so the page size is always
    // positive.
    if (paginationThreshold <= 0) {
      paginationThreshold = PaginationConf.DEFAULT_RM_PAGINATION_THRESHOLD;
    }
  }

  @Override
  protected void doPagination(HtmlBlock.Block html) {
    // Paging controls appear only at or above the threshold: with 5000, a total of 4999 draws
    // nothing and 5000 draws the links.
    if (!paginationEnabled || totalAppsCount < paginationThreshold) {
      return;
    }
    pagination = new PaginationHandler((int) paginationThreshold,
        totalAppsCount, String.valueOf(pageNubmer));
    //Show Warning out of application table to get the current range which is rendered
    html.h3("WARNING!  Application pagination is enabled for this page." +
        "  The table below does not contain all Applications. " +
        "Searching and Sorting works only for rendered applications. " +
        "Showing " + appRetrieveStart + " to " + appRetrieveEnd + " " +
        "out of " + totalAppsCount);
    // Keeps the Go link unclickable until the jump_to box holds only digits, rechecked on each
    // keyup.
    String script = "$(document).ready(function(){" +
        "reg=/^\\d+$/;" +
        "$(\".goto:first\").css(\"pointer-events\",\"none\");" +
        "$(\".jump_to:first\").keyup(function() {" +
        "if (reg.test($(\".jump_to\")[0].value)) {" +
        "$(\".goto:first\").css(\"pointer-events\",\"auto\");" +
        "} else {$(\".goto:first\").css(\"pointer-events\",\"none\");}" +
        "});});";
    // Rebuilds the URL with the new page.number, and 0 means the page is read from the jump_to
    // box. On openQueues URLs the number is appended after '&', otherwise after '?'. Any earlier
    // page.number is cut off first.
    String navigateToPage = "function navigateToPage(pageNumber) {" +
        "var currentUrl = window.location.href;" +
        "var pageUrl;" +
        "if(pageNumber == 0){" +
        "pageNumber = document.getElementsByClassName('jump_to')[0].value;" +
        "}" +
        "if(currentUrl.includes(\"openQueues\")&&currentUrl.includes(\"page.number\"))" +
        "{currentUrl = currentUrl.substring(0,currentUrl.indexOf('&'));" +
        "pageUrl = currentUrl + \"&page.number=\"+pageNumber;" +
        "}else if(currentUrl.includes(\"openQueues\")){" +
        "currentUrl = currentUrl.substring(0,currentUrl.indexOf('$')+1);" +
        "pageUrl = currentUrl + \"&page.number=\"+pageNumber;" +
        "}else if(currentUrl.includes(\"page.number\")){" +
        "currentUrl = currentUrl.substring(0,currentUrl.indexOf('?'));" +
        "pageUrl = currentUrl + \"?page.number=\"+pageNumber;" +
        "}else {pageUrl = currentUrl + \"?page.number=\"+pageNumber;" +
        "}window.location = pageUrl;}";
    // First, Previous, Next and Last pass page numbers from PaginationHandler, while Go passes 0
    // so the typed number is used.
    html.p().a("javascript:navigateToPage(1)", "First").
        __("").a("javascript:navigateToPage(" +
        pagination.prevPage() + ")", "Previous").
        __("").a("javascript:navigateToPage(" +
        pagination.nextPage() + ")", "Next").
        __("").a("javascript:navigateToPage(" +
        pagination.getMaxPage() + ")", "Last").
        __("").input("jump_to").$style(pagination.getPageStyle()).__().
        a("goto", "javascript:navigateToPage(0)", "Go").
        __("").script().__(script).__().
        __("").__();
    html.script().__(navigateToPage).__();
  }

  @Override
  protected void fetchData() throws YarnException,
      IOException, InterruptedException {
    // With paging off, the parent's full fetch runs unchanged.
    if (!paginationEnabled) {
      super.fetchData();
      return;
    }

    //Remove all apps and fetch new based on pagination request
    reqAppStates = EnumSet.noneOf(YarnApplicationState.class);
    // Comma-separated state names, each trimmed; an unknown name makes valueOf throw
    // IllegalArgumentException, and a missing parameter leaves the set empty.
    String reqStateString = $("app.state");
    if (reqStateString != null && !reqStateString.isEmpty()) {
      String[] appStateStrings = reqStateString.split(",");
      for (String stateString : appStateStrings) {
        reqAppStates.add(YarnApplicationState.valueOf(stateString.trim()));
      }
    }

    callerUGI = getCallerUGI();

    final GetApplicationsRequest request = GetApplicationsRequest.newInstance(
        reqAppStates);
    // Built with the current pageNubmer; a page.number parameter below overwrites the batch
    // number.
    PaginationRequest pagrequest = PaginationRequest.newInstance(
        paginationEnabled, pageNubmer);
    String queue = $("openQueues");
    // The queue name is the text between the first '^' and the next '$', e.g. "a^default$" gives
    // "default".
    if (queue != null && !queue.isEmpty()) {
      //Get the queue name after Capacity Scheduler link
      queue = queue.substring(queue.indexOf('^') + 1);
      queue = queue.substring(0, queue.indexOf('$'));
      request.setQueues(ImmutableSet.of(queue));
    }
    request.setPaginationAppRequest(pagrequest);
    String pageNumber = $("page.number");
    if (pageNumber != null && !pageNumber.isEmpty()) {
      // A non-numeric page.number throws NumberFormatException.
      int pNumber = Integer.parseInt(pageNumber);
      pageNubmer = pNumber;
      request.getPaginationAppRequest().setbatchNumber(pageNubmer);
    }

    // A missing begin defaults to 0 and a missing end to Long.MAX_VALUE, leaving that side open;
    // negative values are rejected.
    String appStartedTimeBegainStr = $("app.started-time.begin");
    long appStartedTimeBegain = 0L;
    if (appStartedTimeBegainStr != null
        && !appStartedTimeBegainStr.isEmpty()) {
      appStartedTimeBegain = Long.parseLong(appStartedTimeBegainStr);
      if (appStartedTimeBegain < 0) {
        throw new BadRequestException(
            "app.started-time.begin must be greater than 0");
      }
    }
    String appStartedTimeEndStr = $("app.started-time.end");
    long appStartedTimeEnd = Long.MAX_VALUE;
    if (appStartedTimeEndStr != null
        && !appStartedTimeEndStr.isEmpty()) {
      appStartedTimeEnd = Long.parseLong(appStartedTimeEndStr);
      if (appStartedTimeEnd < 0) {
        throw new BadRequestException(
            "app.started-time.end must be greater than 0");
      }
    }
    // Equal begin and end pass, giving a single-instant range.
    if (appStartedTimeBegain > appStartedTimeEnd) {
      throw new BadRequestException(
          "app.started-time.end must be greater than "
              + "app.started-time.begin");
    }
    //Fetch batch of apps based on pagination threshold
    request.setStartRange(new LongRange(appStartedTimeBegain,
        appStartedTimeEnd));
    // Without a caller UGI the request goes out directly, otherwise it runs as that user through
    // doAs.
    GetApplicationsResponse response =
        callerUGI == null ? rm.getClientRMService().getApplications(request) :
            callerUGI.doAs(new PrivilegedExceptionAction<GetApplicationsResponse>() {
              @Override
              public GetApplicationsResponse run()
                  throws Exception {
                return rm.getClientRMService().getApplications(request);
              }
            });
    // Only the returned page replaces appReports, so the table shows just that page.
    appReports = response.getApplicationList();
    // Counts change only when the response carries pagination data; otherwise they keep their
    // earlier values.
    if (null!=response.getPaginationAppResponse()) {
      appRetrieveStart = response.getPaginationAppResponse().getStartNumber();
      appRetrieveEnd = response.getPaginationAppResponse().getEndNumber();
      totalAppsCount = response.getPaginationAppResponse().getTotalCount();
    }
  }
}
