/*
 * Wraps an SspClusterConfiguration as the XML element save_ssp_cluster_configuration for creating
 * or saving a tenant; JAXB binds the field directly, and it stays null until the setter runs.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 用于创建租户或租户保存
 * 
 */
@XmlRootElement(name = "save_ssp_cluster_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SaveSspClusterConfiguration {

    /**
     * 租户资源配置内容
     */
    private SspClusterConfiguration sspClusterConfiguration;

    public SspClusterConfiguration getSspClusterConfiguration() {
        return sspClusterConfiguration;
    }

    public void setSspClusterConfiguration(SspClusterConfiguration sspClusterConfiguration) {
        this.sspClusterConfiguration = sspClusterConfiguration;
    }

}
