/*
 * Holds one service's name together with its list of SspConfiguration items, and finds an item by
 * service name and item name. The list starts empty. SspServiceBasicConfigurationComparator sorts
 * it in place whenever it compares services.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 资源池服务基础配置对象
 * 
 */
public class SspServiceBasicConfiguration {
    /**
     * 服务名
     */
    private String serviceName;

    /**
     * 服务组件配置
     */
    private List<SspConfiguration> configurations = new ArrayList<SspConfiguration>();

    /**
     * 获取服务组件名称
     * 
     * @return serviceName 服务组件名称
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * 设置服务组件名称
     * 
     * @param serviceName 服务组件名称
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 获取服务组件配置项
     * 
     * @return configurations 服务组件配置项
     */
    public List<SspConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * 设置服务组件配置项
     * 
     * @param configurations 服务组件配置项
     */
    public void setConfigurations(List<SspConfiguration> configurations) {
        this.configurations = configurations;
    }

    /**
     * 获得服务组件的配置参数信息
     * @param serviceName 服务组件名称
     * @param name 配置项名称
     * @return SspConfiguration
     */
    public SspConfiguration getSspConfiguration(String serviceName, String name) {
        // Returns null at once when the requested service name differs from this object's, or when
        // the item name is null, empty or whitespace only. StringUtils.equals treats two null
        // service names as equal.
        if (!StringUtils.equals(this.serviceName, serviceName) || StringUtils.isBlank(name)) {
            return null;
        }

        // A linear scan returns the first match, so with duplicate names the later items are never
        // found. For service "HDFS", ("HDFS", "x") returns the first item named x, while ("Yarn",
        // "x") returns null.
        for (SspConfiguration sspConfiguration : this.configurations) {
            if (StringUtils.equals(name, sspConfiguration.getName())) {
                return sspConfiguration;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "SspServiceBasicConfiguration [serviceName=" + serviceName + ", configurations=" + configurations + "]";
    }
}
