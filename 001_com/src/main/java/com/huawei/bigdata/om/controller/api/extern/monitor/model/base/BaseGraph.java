/*
 * Holds the settings that every chart type shares: the chart id, the unit of its values and a
 * top-info flag.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model.base;

public class BaseGraph {

    private String chartId;

    /**
     * Starts false, so a chart shows no top info unless setTopInfo(true) is called.
     */
    private boolean topInfo = false;

    /**
     * Stays null until set, because no constructor takes a unit.
     */
    private String unit;

    public BaseGraph() {}

    public BaseGraph(final String chartId) {
        this.chartId = chartId;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(final String chartId) {
        this.chartId = chartId;
    }

    public boolean isTopInfo() {
        return topInfo;
    }

    public void setTopInfo(boolean topInfo) {
        this.topInfo = topInfo;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
