/*
 * Describes a tenant's service resource settings: every isolation group, plus the name of the
 * group currently in effect. It maps to the XML element ssp_service_res_configuration, with JAXB
 * reading the fields directly. The effective group name starts as an empty string and the group
 * list as an empty list. fetchGroupNames derives a plain list of names from the groups.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 租户服务组网配置
 * 
 */
@XmlRootElement(name = "ssp_service_res_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspServiceResourceConfiguration {

    /**
     * 当前租户生效的隔离组名
     */
    private String effectiveGroupName = "";

    /**
     * 所有的隔离组
     */
    private List<SspServicesConfigGroup> servicesConfigGroups = new ArrayList<SspServicesConfigGroup>();

    /**
     * 获取当前租户生效的隔离组名
     * 
     * @return 当前租户生效的隔离组名
     */
    public String getEffectiveGroupName() {
        return effectiveGroupName;
    }

    /**
     * 设置当前租户生效的隔离组名
     * 
     * @param effectiveGroupName 当前租户生效的隔离组名
     */
    public void setEffectiveGroupName(String effectiveGroupName) {
        this.effectiveGroupName = effectiveGroupName;
    }

    /**
     * 获取所有的隔离组
     * 
     * @return 所有的隔离组
     */
    public List<SspServicesConfigGroup> getServicesConfigGroups() {
        return servicesConfigGroups;
    }

    /**
     * 所有隔离组
     * 
     * @param servicesConfigGroups 所有隔离组
     */
    public void setServicesConfigGroups(List<SspServicesConfigGroup> servicesConfigGroups) {
        this.servicesConfigGroups = servicesConfigGroups;
    }

    /**
     * 获取所有隔离组名称
     * 
     * @return 隔离组名称List
     */
    public List<String> fetchGroupNames() {
        // A null group list and an empty one both yield null rather than an empty list, so callers
        // must null-check the result.
        if (null == servicesConfigGroups || servicesConfigGroups.isEmpty()) {
            return null;
        }

        List<String> groupNames = new ArrayList<>();
        // Names keep list order and are copied as they are, so null or duplicate names appear too;
        // groups named default and g1 give [default, g1].
        for (SspServicesConfigGroup configGroup : servicesConfigGroups) {
            groupNames.add(configGroup.getGroupName());
        }

        return groupNames;
    }

}
