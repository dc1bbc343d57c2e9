/*
 * REST (V1) form of a set of component configurations and whether the affected components are to
 * be restarted.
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
 * The top of the configuration tree: a list of components, each with roles, each with instances,
 * and items at every level.
 */
@XmlRootElement(name = "configurations")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "ConfigurationsSummary", description = "配置集合")
public class ConfigurationsSummaryV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive boolean, so it reads false when the JSON leaves restart_affected_components out,
     * and it can never be null.
     */
    @JsonProperty("restart_affected_components")
    private boolean restartAffectedComponents;

    @JsonProperty("components")
    private List<ComponentConfigurationsV1> components;

    /**
     * The is prefix on a boolean getter still names the bean property restartAffectedComponents.
     */
    public boolean isRestartAffectedComponents() {
        return restartAffectedComponents;
    }

    public void setRestartAffectedComponents(boolean restartAffectedComponents) {
        this.restartAffectedComponents = restartAffectedComponents;
    }

    /**
     * Returns the held list, which stays null until it is set or filled from input.
     */
    public List<ComponentConfigurationsV1> getComponents() {
        return components;
    }

    public void setComponents(List<ComponentConfigurationsV1> components) {
        this.components = components;
    }
}
