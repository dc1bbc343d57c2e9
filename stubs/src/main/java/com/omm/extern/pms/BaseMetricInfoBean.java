/*
 * Stand-in for the performance-monitoring service's metric sample (com.omm.extern.pms.BaseMetricInfoBean),
 * which no registry serves: the time in milliseconds, the value as text, the node, the metric type and
 * the metric key.
 */
package com.omm.extern.pms;

import java.io.Serializable;
import java.math.BigDecimal;

public class BaseMetricInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal time;

    private String itemValue;

    private String node;

    private String metricType;

    private String metricKey;

    public BigDecimal getTime() {
        return time;
    }

    public void setTime(BigDecimal time) {
        this.time = time;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }
}
