/*
 * REST (V1) form of the configuration of a role: its items, its instances and its
 * classifications.
 */
package com.huawei.bigdata.om.controller.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Appears inside ComponentConfigurationsV1 under the JSON key roles; its own XML root element name
 * is role.
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "RoleConfigurations", description = "角色配置")
public class RoleConfigurationsV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("role_name")
    private String roleName;

    /**
     * Items set for the role as a whole, shared by its instances unless an instance lists its own.
     */
    @JsonProperty("configurations")
    private List<ConfigurationDefinitionV1> configurations;

    /**
     * children holds one RoleInstanceConfigurationV1 per instance under the JSON key instances,
     * matching the children naming of the component level so both levels read alike.
     */
    @JsonProperty("instances")
    private List<RoleInstanceConfigurationV1> children;

    /**
     * Classification objects for this role's items, separate from those the component lists.
     */
    @JsonProperty("classifications")
    private List<ClassificationDefinitionV1> classification;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public List<ConfigurationDefinitionV1> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinitionV1> configurations) {
        this.configurations = configurations;
    }

    /**
     * The getters return the held lists themselves, not copies.
     */
    public List<RoleInstanceConfigurationV1> getChildren() {
        return children;
    }

    public void setChildren(List<RoleInstanceConfigurationV1> children) {
        this.children = children;
    }

    public List<ClassificationDefinitionV1> getClassification() {
        return classification;
    }

    public void setClassification(List<ClassificationDefinitionV1> classification) {
        this.classification = classification;
    }
}
