/*
 * REST (V1) form of the configuration of one role instance: its node and its items.
 */
package com.huawei.bigdata.om.controller.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bigdata.om.controller.api.v1.model.NodeV1;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The innermost level of the configuration tree: it has no classification list and no children,
 * only a node and that instance's items.
 */
@XmlRootElement(name = "role-instance")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "RoleInstanceConfiguration", description = "实例配置")
public class RoleInstanceConfigurationV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The instance is known only by the NodeV1 it runs on; there is no separate instance name
     * field.
     */
    @JsonProperty("node")
    private NodeV1 node;

    @JsonProperty("configurations")
    private List<ConfigurationDefinitionV1> configurations;

    public NodeV1 getNode() {
        return node;
    }

    public void setNode(NodeV1 node) {
        this.node = node;
    }

    public List<ConfigurationDefinitionV1> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinitionV1> configurations) {
        this.configurations = configurations;
    }
}
