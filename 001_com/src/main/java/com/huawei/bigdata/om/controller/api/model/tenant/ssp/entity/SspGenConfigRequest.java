/*
 * Carries the defaults used to generate a tenant's resource pool isolation configuration: one
 * SspSysConfiguration and one SspServicesConfigGroup. It is bound to the XML element
 * ssp_gen_config_request, with JAXB reading the fields directly. Unlike SspClusterConfiguration,
 * both fields start as null, so callers check them before use.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 生成租户资源池隔离配置默认值
 *
 */
@XmlRootElement(name = "ssp_gen_config_request")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspGenConfigRequest {

    /**
     * 系统默认值
     */
    private SspSysConfiguration sysConfiguration;

    /**
     * 服务默认值
     */
    private SspServicesConfigGroup servicesConfigGroup;

    /**
     * 获取系统配置默认值
     * 
     * @return 系统配置默认值
     */
    public SspSysConfiguration getSysConfiguration() {
        return sysConfiguration;
    }

    /**
     * 设置系统配置默认值
     * 
     * @param sysConfiguration 系统配置默认值
     */
    public void setSysConfiguration(SspSysConfiguration sysConfiguration) {
        this.sysConfiguration = sysConfiguration;
    }

    /**
     * 获取组配置默认值
     * 
     * @return 组配置默认值
     */
    public SspServicesConfigGroup getServicesConfigGroup() {
        return servicesConfigGroup;
    }

    /**
     * 设置服务配置默认值
     * 
     * @param servicesConfigGroup 服务配置默认值
     */
    public void setServicesConfigGroup(SspServicesConfigGroup servicesConfigGroup) {
        this.servicesConfigGroup = servicesConfigGroup;
    }

    @Override
    public String toString() {
        // Builds the text from the nested objects' own toString output; an unset field prints as
        // "null" instead of throwing.
        return "SspGenConfigRequest [sysConfiguration=" + sysConfiguration + ", servicesConfigGroup="
                + servicesConfigGroup + "]";
    }

}
