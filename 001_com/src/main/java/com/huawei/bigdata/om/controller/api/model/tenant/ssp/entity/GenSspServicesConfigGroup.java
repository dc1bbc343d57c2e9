/*
 * Wraps one SspServicesConfigGroup so it can be sent as the XML element
 * gen_ssp_services_config_group, with JAXB reading the field directly; the group is null until
 * setServicesConfigGroup is called.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 用于向前端返回默认组配置信息
 * 
 */
@XmlRootElement(name = "gen_ssp_services_config_group")
@XmlAccessorType(XmlAccessType.FIELD)
public class GenSspServicesConfigGroup {

    /**
     * 生成的服务组内容
     */
    private SspServicesConfigGroup servicesConfigGroup;

    public SspServicesConfigGroup getServicesConfigGroup() {
        return servicesConfigGroup;
    }

    public void setServicesConfigGroup(SspServicesConfigGroup servicesConfigGroup) {
        this.servicesConfigGroup = servicesConfigGroup;
    }

}
