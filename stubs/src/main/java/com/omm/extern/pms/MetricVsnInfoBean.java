/*
 * Stand-in for the performance-monitoring service's metric settings
 * (com.omm.extern.pms.MetricVsnInfoBean), which no registry serves: the collection period of a metric.
 */
package com.omm.extern.pms;

import java.io.Serializable;

public class MetricVsnInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int period;

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
