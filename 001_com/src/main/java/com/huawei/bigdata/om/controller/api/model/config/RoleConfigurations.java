/*
 * Models the configuration of one role for XML binding: the role name, its role-level
 * configuration definitions, per-instance configurations and classification definitions.
 * getInstance looks up an instance entry by node id. convertModel fills this object from the
 * matching V1 model by copying bean properties, then converting each nested V1 list element by
 * element through the element types' own convertModel methods. The getters create the
 * configuration and instance lists lazily, but not the classification list.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import com.huawei.bigdata.om.controller.api.v1.model.config.ClassificationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.RoleConfigurationsV1;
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

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * This class denotes series of roles configurations.
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleConfigurations implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has no annotation, but field access still maps it to a roleName element.
     */
    private String roleName;

    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    @XmlElementWrapper(name = "role-instances")
    @XmlElement(name = "role-instance")
    protected List<RoleInstanceConfiguration> children;

    @XmlElementWrapper(name = "configuration-classifications")
    @XmlElement(name = "configuration-classification")
    private List<ClassificationDefinition> classification = null;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * Creates and keeps an empty list on the first call, so callers can add to the returned list
     * and the additions stay in this object.
     */
    public List<RoleInstanceConfiguration> getChildren() {
        if (children == null) {
            children = new ArrayList<RoleInstanceConfiguration>();
        }
        return children;
    }

    public void setChildren(List<RoleInstanceConfiguration> children) {
        this.children = children;
    }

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
     * Returns null when no classification list was set, unlike the other list getters.
     */
    public List<ClassificationDefinition> getClassification() {
        return classification;
    }

    public void setClassification(List<ClassificationDefinition> classification) {
        this.classification = classification;
    }

    /**
     * Leaves out the classification list and prints the raw fields, so unset lists show as null.
     */
    @Override
    public String toString() {
        return "RoleConfigurations [roleName=" + roleName + ", configurations=" + configurations + ", children="
                + children + "]";
    }

    /**
     * Returns the first instance whose node id equals instanceId, or null when there are no
     * children or none matches. Entries without a node are skipped, and StringUtils.equals lets a
     * null instanceId match a node whose id is null. It reads the field directly, so it never
     * creates the children list.
     */
    public RoleInstanceConfiguration getInstance(String instanceId) {
        RoleInstanceConfiguration config = null;

        if (children == null)
            return config;

        for (RoleInstanceConfiguration item : children) {
            if (item.getNode() != null && StringUtils.equals(item.getNode().getId(), instanceId)) {
                config = item;
                break;
            }
        }

        return config;
    }

    public RoleConfigurations convertModel(RoleConfigurationsV1 roleConfigurationsV1)
            throws IllegalAccessException, InvocationTargetException {

        // Copies readable V1 properties onto same-named writable properties of this object first.
        // The loops below replace a list only when its V1 list has elements, so a null or empty V1
        // list leaves the field as copying or earlier state left it.
        BeanUtils.copyProperties(roleConfigurationsV1, this);

        List<ConfigurationDefinition> configurations = new ArrayList<ConfigurationDefinition>();
        List<ConfigurationDefinitionV1> configurationV1s = roleConfigurationsV1.getConfigurations();
        if( null != configurationV1s && 0 != configurationV1s.size() ) {
            Iterator<ConfigurationDefinitionV1> configurationDefinitionV1s = configurationV1s.iterator();
            while (configurationDefinitionV1s.hasNext()) {
                // Each element gets a fresh object that its own convertModel fills, and V1 order
                // is kept.
                configurations.add(new ConfigurationDefinition().convertModel(configurationDefinitionV1s.next()));
            }
            this.setConfigurations(configurations);
        }

        List<RoleInstanceConfiguration> children = new ArrayList<RoleInstanceConfiguration>();
        List<RoleInstanceConfigurationV1> childrenV1 = roleConfigurationsV1.getChildren();
        if( null != childrenV1 && 0 != childrenV1.size() ) {
            Iterator<RoleInstanceConfigurationV1> roleInstanceConfigurationV1 = childrenV1.iterator();
            while (roleInstanceConfigurationV1.hasNext()) {
                children.add(new RoleInstanceConfiguration().convertModel(roleInstanceConfigurationV1.next()));
            }
            this.setChildren(children);
        }

        List<ClassificationDefinition> classification = new ArrayList<ClassificationDefinition>();
        List<ClassificationDefinitionV1> classificationV1 = roleConfigurationsV1.getClassification();
        if(null != classificationV1 && 0 != classificationV1.size()) {
            Iterator<ClassificationDefinitionV1> classificationDefinitionV1 = classificationV1.iterator();
            while (classificationDefinitionV1.hasNext()) {
                classification.add(new ClassificationDefinition().convertModel(classificationDefinitionV1.next()));
            }
            this.setClassification(classification);
        }

        // Returns this so the call can be chained, as in new
        // RoleConfigurations().convertModel(v1).
        return this;

    }
}
