/*
 * Holds the list of isolation groups returned when all of them are queried. The list starts empty
 * rather than null, but the setter stores whatever reference it receives, including null, and the
 * getter returns the stored list itself.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询所有隔离组查询结果
 * 
 */
public class QueryAllSspServicesConfigGroupResult {

    /**
     * 隔离组内容
     */
    private List<SspServicesConfigGroup> servicesConfigGroups = new ArrayList<SspServicesConfigGroup>();

    /**
     * 获取隔离列表
     * 
     * @return 隔离列表
     */
    public List<SspServicesConfigGroup> getServicesConfigGroups() {
        return servicesConfigGroups;
    }

    /**
     * 隔离列表
     * 
     * @param servicesConfigGroups 隔离列表
     */
    public void setServicesConfigGroups(List<SspServicesConfigGroup> servicesConfigGroups) {
        this.servicesConfigGroups = servicesConfigGroups;
    }

}
