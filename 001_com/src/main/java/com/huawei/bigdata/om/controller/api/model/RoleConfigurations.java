/*
 * Holds the configuration of one role for XML binding: the role name as an attribute,
 * configuration classes that apply to the role as a whole, and per-instance configurations. It
 * nests inside the roles list of ServiceConfigurations and itself holds
 * RoleInstanceConfigurations, each with its own class list, forming a service, role and instance
 * tree.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleConfigurations {

    /**
     * The name is written as an attribute, as in <role name="x">, not as a child element.
     */
    @XmlAttribute(name = "name")
    private String roleName;

    /**
     * The wrapper puts the list inside a classes element with one class child per entry; the field
     * stays null until set or filled by unmarshalling.
     */
    @XmlElementWrapper(name = "classes")
    @XmlElement(name = "class")
    private ArrayList<ClassConfigurations> classConfigurationsList;

    /**
     * Each instance entry becomes a roleinstance element inside a roleinstances wrapper, and the
     * setters store the given list directly rather than copying it.
     */
    @XmlElementWrapper(name = "roleinstances")
    @XmlElement(name = "roleinstance")
    private ArrayList<RoleInstanceConfigurations> roleInstanceConfigurationsList;

    /**
     * * Gets the value of the roleName property.
     * 
     * @return possible object is {@link String }
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * * Sets the new value of roleName property.
     * 
     * @param roleName the roleName to set.
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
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
     * * Gets the value of the roleInstanceConfigurationsList property.
     * 
     * @return possible object is {@link ArrayList&lt;RoleInstanceConfigurations>}
     */
    public ArrayList<RoleInstanceConfigurations> getRoleInstanceConfigurationsList() {
        return roleInstanceConfigurationsList;
    }

    /**
     * * Sets the new value of roleInstanceConfigurationsList property.
     * 
     * @param roleInstanceConfigurationsList the roleInstanceConfigurationsList to set.
     */
    public void setRoleInstanceConfigurationsList(ArrayList<RoleInstanceConfigurations> roleInstanceConfigurationsList) {
        this.roleInstanceConfigurationsList = roleInstanceConfigurationsList;
    }

}
