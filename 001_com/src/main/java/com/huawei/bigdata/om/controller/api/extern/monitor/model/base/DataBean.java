/*
 * Base of the data points of a chart; name is the point's label.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model.base;

public class DataBean {

    protected String name;

    public String getName() {
        return name;
    }
}
