/*
 * Wraps a list of RoleInstance objects as the XML root roleInstances, and each entry is written as
 * a roleInstance child element. The getter creates the list lazily and there is no setter, so
 * callers add or remove entries through the returned live list.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DTO to define a list of RoleInstance Intances.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "roleInstance" })
@XmlRootElement(name = "roleInstances")
public class RoleInstances {

    /**
     * List of RoleInstance Instances.
     */
    @XmlElement(required = true)
    protected List<RoleInstance> roleInstance;

    /**
     * Creates a new instance of role instance.
     */
    public RoleInstances() {
    }

    /**
     * Gets the value of the roleInstance property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list
     * will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the roleInstance property.
     * 
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRoleInstance().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link RoleInstance }
     */
    public List<RoleInstance> getRoleInstance() {
        // Creating the list on first access means callers never receive null, even when nothing
        // was unmarshalled; an unmarshalled list is returned as is, and every later call returns
        // the same list object.
        if (roleInstance == null) {
            roleInstance = new ArrayList<>();
        }
        return this.roleInstance;
    }

}
