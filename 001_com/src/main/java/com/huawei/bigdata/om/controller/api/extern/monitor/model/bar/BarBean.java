/*
 * Describes one bar of a bar chart as an integer range from lowLimit to upperLimit, builds the
 * bar's label from that range, and tests which bar a measured value falls into.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model.bar;

import com.huawei.bigdata.om.controller.api.extern.monitor.model.base.DataBean;

public class BarBean extends DataBean {

    private int lowLimit;

    private int upperLimit;

    public int getLowLimit() {
        return lowLimit;
    }

    public void setLowLimit(int lowLimit) {
        this.lowLimit = lowLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    /**
     * Set both limits before calling, since the label is built from their current values; for
     * example, limits 10 and 20 with unit "%" give "10-20%".
     */
    public void generateName(final String unit) {
        name = lowLimit + "-" + upperLimit + unit;
    }

    /**
     * With isupper false the range is half-open, so with limits 0 and 10 a value of 10 is
     * rejected; with isupper true it is accepted.
     */
    public boolean checkValueBetweenRange(double value, boolean isupper) {
        if (!isupper) {
            if (value >= lowLimit && value < upperLimit) {
                return true;
            }
        } else {
            if (value >= lowLimit && value <= upperLimit) {
                return true;
            }
        }
        return false;
    }
}
