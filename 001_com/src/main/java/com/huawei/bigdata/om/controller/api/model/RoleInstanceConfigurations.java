/*
 * Holds the configuration of one role instance for XML binding: the instance name as an attribute
 * and its own list of configuration classes. It appears as a roleinstance entry inside
 * RoleConfigurations, uses the same class-list layout, and nests nothing further.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleinstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInstanceConfigurations {

    /**
     * The name is written as an attribute, as in <roleinstance name="x">.
     */
    @XmlAttribute(name = "name")
    private String roleInstanceName;
    /**
     * Entries appear as class elements inside a classes wrapper; the list is null until set or
     * unmarshalled, and the setter keeps the caller's list rather than a copy.
     */
    @XmlElementWrapper(name = "classes")
    @XmlElement(name = "class")
    private ArrayList<ClassConfigurations> classConfigurationsList;

    /**
     * * Gets the value of the roleInstanceName property.
     * 
     * @return possible object is {@link String }
     */
    public String getRoleInstanceName() {
        return roleInstanceName;
    }

    /**
     * * Sets the new value of roleInstanceName property.
     * 
     * @param roleInstanceName the roleInstanceName to set.
     */
    public void setRoleInstanceName(String roleInstanceName) {
        this.roleInstanceName = roleInstanceName;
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

}
