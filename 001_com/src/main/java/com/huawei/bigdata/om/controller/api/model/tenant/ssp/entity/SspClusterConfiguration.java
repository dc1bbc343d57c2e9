/*
 * Bundles what is exchanged with the front end for a tenant's resource pool isolation: the system
 * settings, the service resource configuration with its isolation groups, and a flag for
 * restarting affected components. It maps to the XML element ssp_cluster_configuration, with JAXB
 * reading the fields directly. Both nested objects are created eagerly, so a new instance's
 * getters return non-null until a setter stores null. The restart flag defaults to false.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 前后端交互的租户资源池隔离对象
 * 
 */
@XmlRootElement(name = "ssp_cluster_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspClusterConfiguration {

    /**
     * 是否重启受影响的组件
     */
    private boolean restartAffectedComponents = false;

    /**
     * 租户系统配置
     */
    private SspSysConfiguration sysConfiguration = new SspSysConfiguration();

    /**
     * 租户服务配置
     */
    private SspServiceResourceConfiguration serviceResConfiguration = new SspServiceResourceConfiguration();

    /**
     * 获取租户系统配置
     * 
     * @return 租户系统配置
     */
    public SspSysConfiguration getSysConfiguration() {
        return sysConfiguration;
    }

    /**
     * 设置租户系统配置
     * 
     * @param sspSysConfiguration 租户系统配置
     */
    public void setSysConfiguration(SspSysConfiguration sspSysConfiguration) {
        this.sysConfiguration = sspSysConfiguration;
    }

    /**
     * 获取租户服务配置
     * 
     * @return 租户服务配置
     */
    public SspServiceResourceConfiguration getServiceResConfiguration() {
        // Returns the stored object itself, so changes made to its groups or effective group name
        // are seen through this configuration.
        return serviceResConfiguration;
    }

    /**
     * 设置租户服务配置
     * 
     * @param sspServiceResourceConfiguration 租户服务配置
     */
    public void setServiceResConfiguration(SspServiceResourceConfiguration sspServiceResourceConfiguration) {
        this.serviceResConfiguration = sspServiceResourceConfiguration;
    }

    /**
     * 是否重启受影响的组件
     * 
     * @return 是或否 true or false
     */
    public boolean isRestartAffectedComponents() {
        return restartAffectedComponents;
    }

    /**
     * 设置是否重启组件
     * 
     * @param restartAffectedComponents 是否重启
     */
    public void setRestartAffectedComponents(boolean restartAffectedComponents) {
        this.restartAffectedComponents = restartAffectedComponents;
    }

}
