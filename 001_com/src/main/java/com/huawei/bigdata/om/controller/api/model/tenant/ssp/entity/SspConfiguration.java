/*
 * A configuration item of resource-pool isolation (SSP), known by its name.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

public class SspConfiguration {

    private String name;

    public String getName() {
        return name;
    }
}
