/*
 * Models the configuration of one role instance for XML binding: the node it runs on and the
 * configuration definitions that apply to it. convertModel fills this object from the V1 instance
 * model, converting the node through Node.convertModel and each V1 definition through
 * ConfigurationDefinition.convertModel.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import com.huawei.bigdata.om.controller.api.model.Node;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.RoleInstanceConfigurationV1;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class provides the configuration parameter of role-instances.
 */
@XmlRootElement(name = "role-instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInstanceConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private Node node;

    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Creates an empty list on the first call and keeps it, so the getter never returns null.
     */
    public List<ConfigurationDefinition> getConfigurations() {
        if (configurations == null) {
            configurations = new ArrayList<ConfigurationDefinition>();
        }
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinition> configurations) {
        this.configurations = configurations;
    }

    /**
     * Prints only the node's IP address rather than the whole node, and null when no node is set.
     */
    @Override
    public String toString() {
        return "RoleInstanceConfiguration [node=" + (node == null ? null : node.getIpAddress())
            + ", configurations=" + configurations + "]";
    }

   /**
    * Unlike RoleConfigurations.convertModel, this copies no bean properties; only the node and the
    * configuration list are transferred. A null V1 node leaves the current node unchanged.
    */
   public RoleInstanceConfiguration convertModel(RoleInstanceConfigurationV1 roleInstanceConfigurationV1)
           throws IllegalAccessException, InvocationTargetException {
       if(roleInstanceConfigurationV1.getNode() != null) {
           this.setNode(new Node().convertModel(roleInstanceConfigurationV1.getNode()));
       }

       List<ConfigurationDefinition> configurations = new ArrayList<ConfigurationDefinition>();
       List<ConfigurationDefinitionV1> configurationV1s = roleInstanceConfigurationV1.getConfigurations();
       // The node is set before this check, so it is converted even when there are no definitions.
       // A null or empty V1 list returns early and leaves configurations as it was.
       if( null == configurationV1s || 0 == configurationV1s.size() ) {
           return this;
       }
       Iterator<ConfigurationDefinitionV1> configurationDefinitionV1s = configurationV1s.iterator();
       while (configurationDefinitionV1s.hasNext()) {
           configurations.add(new ConfigurationDefinition().convertModel(configurationDefinitionV1s.next()));
       }
       this.setConfigurations(configurations);

       return this;
   }
}
