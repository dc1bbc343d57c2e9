/*
 * One page of health-check history report files, with the overall total and page count, mapped to
 * XML by field access.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetHealthCheckHistoryReportListResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetHealthCheckHistoryReportListResponse {
    /**
     * total and totalPages are set by callers; nothing here derives them from each other or from
     * the list size.
     */
    private int total = 0;
    private int totalPages = 0;
    /**
     * Package-private yet still bound by field access; it starts as an empty list, so
     * getReportsList returns a list until a setter replaces it.
     */
    List<HealthCheckHistoryReportFile> reportsList = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<HealthCheckHistoryReportFile> getReportsList() {
        return reportsList;
    }

    public void setReportsList(List<HealthCheckHistoryReportFile> reportsList) {
        this.reportsList = reportsList;
    }

    @Override
    public String toString() {
        return new StringBuilder("HealthCheckHistoryReportFile [").append("total=").append(total)
                .append(", totalPages=").append(totalPages).append(", reportsList=").append(reportsList.toString())
                .append("]").toString();
    }

}
