/*
 * Groups a chart id, inherited from BaseGraph, with the list of bars that make up one bar chart.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model.bar;

import com.huawei.bigdata.om.controller.api.extern.monitor.model.base.BaseGraph;

import java.util.List;

public class BarGraph extends BaseGraph {

    private List<BarBean> points;

    public BarGraph() {}

    /**
     * The list is stored as given, so later changes by the caller show up in this graph.
     */
    public BarGraph(final String chartId, List<BarBean> points) {
        super(chartId);
        this.points = points;
    }

    public List<BarBean> getPoints() {
        return points;
    }

    public void setPoints(final List<BarBean> points) {
        this.points = points;
    }

}
