/*
 * Wraps a list of charts with the time window they cover and a status string, so they can be
 * handed on as one result.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model.base;

import java.util.List;

public class MonitorBean {

    /**
     * The short constructors leave startTime and endTime at 0, so callers that need a real window
     * must use the four-argument constructor or the setters.
     */
    private long startTime;

    private long endTime;

    /**
     * Stays null unless it is passed to the constructor or setStatus is called.
     */
    private String status = null;

    private List<BaseGraph> charts;

    public MonitorBean() {}

    public MonitorBean(List<BaseGraph> charts) {
        this.charts = charts;
    }

    public MonitorBean(long startTime, long endTime, final String status, List<BaseGraph> charts) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.charts = charts;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public List<BaseGraph> getCharts() {
        return charts;
    }

    public void setCharts(final List<BaseGraph> charts) {
        this.charts = charts;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
