/*
 * Forms the top level of a configuration tree for XML binding. It holds one service, identified by
 * a name attribute, with service-wide configuration classes and a list of RoleConfigurations, each
 * of which holds its own classes and role instance configurations. All three levels place class
 * lists under a classes wrapper with class entries, so the same ClassConfigurations type is reused
 * at every depth. Accessors pass lists through without copying.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FusionInsight service configurations. a service configuration contains descriptive information of a service and a list of classes and roles
 *
 */
@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceConfigurations {

    /**
     * The name is written as an attribute, as in <service name="x">, not as a child element.
     */
    @XmlAttribute(name = "name")
    private String serviceName;

    /**
     * Entries appear as class elements inside a classes wrapper, and the field is null until set
     * or filled by unmarshalling.
     */
    @XmlElementWrapper(name = "classes")
    @XmlElement(name = "class")
    private ArrayList<ClassConfigurations> classConfigurationsList;

    /**
     * Each RoleConfigurations is written as a role element inside a roles wrapper, matching the
     * root name that RoleConfigurations declares for itself.
     */
    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private ArrayList<RoleConfigurations> roleConfigurationsList;

    /**
     * * Gets the value of the serviceName property.
     * 
     * @return possible object is {@link String }
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * * Sets the new value of serviceName property.
     * 
     * @param serviceName the serviceName to set.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * * Gets the value of the classConfigurationsList property.
     * 
     * @return possible object is {@link ArrayList&lt;ClassConfigurations>}
     */
    public ArrayList<ClassConfigurations> getClassConfigurationsList() {
        return classConfigurationsList;
    }

    /**
     * * Sets the new value of classConfigurationsList property.
     * 
     * @param classConfigurationsList the classConfigurationsList to set.
     */
    public void setClassConfigurationsList(ArrayList<ClassConfigurations> classConfigurationsList) {
        this.classConfigurationsList = classConfigurationsList;
    }

    /**
     * * Gets the value of the roleConfigurationsList property.
     * 
     * @return possible object is {@link ArrayList&lt;RoleConfigurations>}
     */
    public ArrayList<RoleConfigurations> getRoleConfigurationsList() {
        return roleConfigurationsList;
    }

    /**
     * * Sets the new value of roleConfigurationsList property.
     * 
     * @param roleConfigurationsList the roleConfigurationsList to set.
     */
    public void setRoleConfigurationsList(ArrayList<RoleConfigurations> roleConfigurationsList) {
        this.roleConfigurationsList = roleConfigurationsList;
    }

}
