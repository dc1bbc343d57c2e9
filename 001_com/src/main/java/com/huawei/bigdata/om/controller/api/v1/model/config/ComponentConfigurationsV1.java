/*
 * REST (V1) form of the configuration of a component: its items, its roles and its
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

@XmlRootElement(name = "componentConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "ComponentConfigurations", description = "服务配置")
public class ComponentConfigurationsV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("component_name")
    private String componentName;

    /**
     * Items set for the component as a whole; role-level and instance-level items sit in the
     * nested role objects.
     */
    @JsonProperty("configurations")
    private List<ConfigurationDefinitionV1> configurations;

    /**
     * One RoleConfigurationsV1 per role of the component, each holding its own items and instance
     * list, which makes a component, role, instance tree.
     */
    @JsonProperty("roles")
    private List<RoleConfigurationsV1> children;

    /**
     * The field name is singular but holds a list; the JSON key is the plural classifications.
     */
    @JsonProperty("classifications")
    private List<ClassificationDefinitionV1> classification;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * The getters hand out the held list itself, not a copy, so a caller that changes the list
     * changes this object, and the lists stay null until set or read from input.
     */
    public List<ConfigurationDefinitionV1> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinitionV1> configurations) {
        this.configurations = configurations;
    }

    public List<RoleConfigurationsV1> getChildren() {
        return children;
    }

    public void setChildren(List<RoleConfigurationsV1> children) {
        this.children = children;
    }

    public List<ClassificationDefinitionV1> getClassification() {
        return classification;
    }

    public void setClassification(List<ClassificationDefinitionV1> classification) {
        this.classification = classification;
    }
}
