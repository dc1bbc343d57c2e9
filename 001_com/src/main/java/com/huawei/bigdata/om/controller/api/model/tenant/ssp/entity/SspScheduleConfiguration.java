/*
 * Scheduling settings of an SSP isolation group.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

public class SspScheduleConfiguration implements Cloneable {

    @Override
    public SspScheduleConfiguration clone() throws CloneNotSupportedException {
        return (SspScheduleConfiguration) super.clone();
    }
}
