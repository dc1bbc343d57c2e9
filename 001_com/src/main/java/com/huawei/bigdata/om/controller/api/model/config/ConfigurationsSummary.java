/*
 * Top-level configuration model listing per-component configurations and a flag saying whether
 * affected components are restarted. convertModel turns the V1 summary into this form. It copies
 * the flag and other simple properties with BeanUtils and converts each V1 component through
 * ComponentConfigurations.convertModel, which in turn converts that component's definitions, roles
 * and classifications. getComponent looks a component up by name, and getComponents creates the
 * list on first access so callers can add to it.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import com.huawei.bigdata.om.controller.api.v1.model.config.ComponentConfigurationsV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationsSummaryV1;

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
 * Summary of configurations
 * <p>
 * This class holds the configurations of a set of components and whether
 * the affected components are to be restarted.
 * </p>
 */
@XmlRootElement(name = "configurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationsSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * whether the affected components are to be restarted
     */
    @XmlElement(name = "restartAffectedComponents")
    private boolean restartAffectedComponents;

    /**
     * configurations of the components, wrapped in a components element
     */
    @XmlElementWrapper(name = "components")
    @XmlElement(name = "component")
    private List<ComponentConfigurations> components;

    /**
     * The created list is stored in the field, so later additions through the returned list are
     * kept on this object.
     */
    public List<ComponentConfigurations> getComponents() {
        if (this.components == null) {
            this.components = new ArrayList<ComponentConfigurations>();
        }
        return components;
    }

    public void setComponents(List<ComponentConfigurations> components) {
        this.components = components;
    }

    @Override
    public String toString() {
        // The restart flag is not included in this text.
        return "ConfigurationsSummary [components=" + components + "]";
    }

    /**
     * isRestartAffectedComponents
     *
     * @return whether the affected components are to be restarted
     */
    public boolean isRestartAffectedComponents() {
        return restartAffectedComponents;
    }

    public void setRestartAffectedComponents(boolean restartAffectedComponents) {
        this.restartAffectedComponents = restartAffectedComponents;
    }

    /**
     * Returns the first component whose name equals service, skipping null entries, or null when
     * the list is absent or nothing matches. A null service matches a component whose name is also
     * null.
     */
    public ComponentConfigurations getComponent(String service) {
        ComponentConfigurations comp = null;
        if (components == null) {
            return comp;
        }

        for (ComponentConfigurations item : components) {
            if (null != item && StringUtils.equals(item.getComponentName(), service)) {
                comp = item;
                break;
            }
        }
        return comp;
    }
    
    public ConfigurationsSummary convertModel (ConfigurationsSummaryV1 configurationsSummaryV1)
        throws IllegalAccessException, InvocationTargetException{
        // Model V1 to model  copy of all simple member elements
        BeanUtils.copyProperties( configurationsSummaryV1 , this);

        List<ComponentConfigurations> components = new ArrayList<ComponentConfigurations>();
        List<ComponentConfigurationsV1> componentV1s = configurationsSummaryV1.getComponents();
        // With a null or empty V1 list the setter is skipped, leaving the field as the property
        // copy left it. Otherwise each V1 component becomes a new ComponentConfigurations in the
        // same order.
        if (componentV1s != null && componentV1s.size() != 0) {
            Iterator<ComponentConfigurationsV1> componentConfigurationV1s  = componentV1s.iterator();
            while (componentConfigurationV1s.hasNext()) {
                components.add( new ComponentConfigurations().convertModel(componentConfigurationV1s.next())) ;
            }
            setComponents(components);
        }
        return this;
    }

}
