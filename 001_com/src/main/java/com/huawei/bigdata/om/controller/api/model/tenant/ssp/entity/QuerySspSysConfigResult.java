/*
 * Returns tenant system settings as the XML element ssp_sys_config_response, with JAXB binding the
 * list field directly. The list starts empty. The getter hands out the stored list itself, so
 * callers can add items in place. The setter replaces it with any list, including null.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 租户系统设置查询结果
 */
@XmlRootElement(name = "ssp_sys_config_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class QuerySspSysConfigResult {

    /**
     * 租户系统设置内容
     */
    private List<SspConfiguration> sysConfigurations = new ArrayList<SspConfiguration>();

    /**
     * 获取租户系统设置列表
     * 
     * @return 租户系统设置列表
     */
    public List<SspConfiguration> getSysConfigurations() {
        return sysConfigurations;
    }

    /**
     * 设置租户系统设置列表
     * 
     * @param sysConfigurations 租户系统设置列表
     */
    public void setSysConfigurations(List<SspConfiguration> sysConfigurations) {
        this.sysConfigurations = sysConfigurations;
    }

}
