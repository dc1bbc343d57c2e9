/*
 * Models one component's configuration for XML binding: its own configuration definitions,
 * per-role configurations and configuration classifications, each as a wrapped list. convertModel
 * builds this model from the V1 form. It first copies simple properties with Spring's BeanUtils,
 * then turns each nested V1 element into a fresh current-model object through that element type's
 * own convertModel. getRole searches the role list by name. The configuration and role getters
 * create an empty list on first access, so callers can append to them directly, but the
 * classification getter does not and may return null.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import com.huawei.bigdata.om.controller.api.v1.model.config.ClassificationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ComponentConfigurationsV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.RoleConfigurationsV1;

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
 * Configuration of a component
 * <p>
 * This model holds the configuration definitions of a component, the
 * configurations of its roles and the configuration classifications.
 * </p>
 */
@XmlRootElement(name = "componentConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentConfigurations implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * name of the component
     */
    @XmlElement(name = "name")
    private String componentName;

    /**
     * Configuration definitions of the component
     * <p>
     * The list is wrapped in a configuration-definitions element.
     * </p>
     */
    @XmlElementWrapper(name = "configuration-definitions")
    @XmlElement(name = "configuration-definition")
    private List<ConfigurationDefinition> configurations;

    /**
     * Role configurations of the component
     * <p>
     * The list is wrapped in a roles element.
     * </p>
     */
    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private List<RoleConfigurations> children;

    /**
     * Classification definitions of the component. Unlike the other two lists this starts null and
     * its getter never creates it, so readers must check for null.
     */
    @XmlElementWrapper(name = "configuration-classifications")
    @XmlElement(name = "configuration-classification")
    private List<ClassificationDefinition> classification = null;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public List<RoleConfigurations> getChildren() {
        // Lazy creation gives callers a usable list even when no roles element was bound, and the
        // list is stored in the field, so items added through it are kept.
        if (this.children == null) {
            this.children = new ArrayList<RoleConfigurations>();
        }
        return children;
    }

    public void setChildren(List<RoleConfigurations> children) {
        this.children = children;
    }

    public List<ConfigurationDefinition> getConfigurations() {
        if (this.configurations == null) {
            this.configurations = new ArrayList<ConfigurationDefinition>();
        }
        return configurations;
    }

    public void setConfigurations(List<ConfigurationDefinition> configurations) {
        this.configurations = configurations;
    }

    public List<ClassificationDefinition> getClassification() {
        return classification;
    }

    public void setClassification(List<ClassificationDefinition> classification) {
        this.classification = classification;
    }

    @Override
    public String toString() {
        // Classifications are left out of this text, and the lists print through their elements'
        // own toString.
        return "ComponentConfigurations [componentName=" + componentName
                + ", configurations=" + configurations + ", children=" + children + "]";
    }

    /**
     * Returns the first role whose name equals the given one, or null when there is no role list
     * or no match. StringUtils.equals is null-safe, so a null role name matches a role whose name
     * is also null. It reads the field directly, so unlike getChildren it never creates the list.
     */
    public RoleConfigurations getRole(String role) {
        RoleConfigurations config = null;
        if(children == null) {
            return config;
        }
            
        for(RoleConfigurations item : children) {
            if(StringUtils.equals(item.getRoleName(), role)) {
                config = item;
                break;
            }
        }
        return config;
    }
    
    /**
     * Fills this object from the V1 model and returns this, so the call can follow new
     * ComponentConfigurations() in one expression. Simple properties come from the property copy,
     * and the three lists are then rebuilt element by element in V1 order.
     */
    public ComponentConfigurations convertModel (ComponentConfigurationsV1 componentConfigurationsV1)
            throws IllegalAccessException, InvocationTargetException{
        // Model V1 to model copy
        BeanUtils.copyProperties(componentConfigurationsV1 , this);
    
        List<ConfigurationDefinition> configurations = new ArrayList<ConfigurationDefinition>();
        List<ConfigurationDefinitionV1> configurationV1s = componentConfigurationsV1.getConfigurations();
        // A null or empty V1 list skips the setter, so the field keeps whatever it held after the
        // property copy instead of being replaced by an empty list.
        if (configurationV1s != null && configurationV1s.size() != 0) {
            Iterator<ConfigurationDefinitionV1> configurationDefinitionV1s  = configurationV1s.iterator();
            while (configurationDefinitionV1s.hasNext()) {
                configurations.add(new ConfigurationDefinition().convertModel (configurationDefinitionV1s.next())) ;
            }
            setConfigurations(configurations);
        }

        List<RoleConfigurations> children = new ArrayList<RoleConfigurations>();
        List<RoleConfigurationsV1> childrenV1 = componentConfigurationsV1.getChildren();
        if(childrenV1 != null && childrenV1.size() != 0) {
            Iterator<RoleConfigurationsV1> roleConfigurationsV1 = childrenV1.iterator();
            while (roleConfigurationsV1.hasNext()) {
                // Each V1 role gets its own new RoleConfigurations, so the order and count match
                // the V1 list.
                children.add(new RoleConfigurations().convertModel(roleConfigurationsV1.next()));
        }
            setChildren(children);
        }

        List<ClassificationDefinition> classification = new ArrayList<ClassificationDefinition>();
        List<ClassificationDefinitionV1> classificationV1 = componentConfigurationsV1.getClassification(); 
        if(classificationV1 != null && classificationV1.size() != 0) {
            Iterator<ClassificationDefinitionV1> classificationDefinitionV1 = classificationV1.iterator();
            while (classificationDefinitionV1.hasNext()) {
                // Same pattern for classifications. When the V1 list is null or empty the
                // classification field is not set here and may stay null.
                classification.add(new ClassificationDefinition().convertModel(classificationDefinitionV1.next()));
        }
            setClassification(classification);
        }
        
        return this;
    }

}
