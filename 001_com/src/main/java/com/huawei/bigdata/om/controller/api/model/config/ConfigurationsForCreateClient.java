package com.huawei.bigdata.om.controller.api.model.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configurations used for creating a client
 * <p>
 * Holds the configuration definitions together with the configuration
 * directory and the stack.
 * </p>
 */
@XmlRootElement(name = "configurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationsForCreateClient implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Configuration definitions
     * <p>
     * The list is wrapped in a configuration-definitions element.
     * </p>
     */
    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    /**
     * In XML this field is the element "dir", not "compConfDir".
     */
    @XmlElement(name = "dir")
    private String compConfDir;

    @XmlElement(name = "stack")
    private String stack;

    /**
     * Returns the field as it is, without on-demand creation, so this can be null. Note that
     * ConfigurationsSummary uses the same root element name "configurations".
     */
    public List<ConfigurationDefinition> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinition> configurations) {
        this.configurations = configurations;
    }

    public String getCompConfDir() {
        return compConfDir;
    }

    public void setCompConfDir(String compConfDir) {
        this.compConfDir = compConfDir;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }
}
