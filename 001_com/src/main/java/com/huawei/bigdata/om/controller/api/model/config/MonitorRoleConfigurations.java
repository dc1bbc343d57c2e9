/*
 * Holds one role's name and its monitor configuration groups for XML binding. clone gives the copy
 * its own group list by cloning each group, and the service-level clone uses it for every role it
 * holds.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Monitor configuration of a role
 * <p>
 * This class maps the role name and the monitor configuration groups of the role.
 * </p>
 */
@XmlRootElement(name = "monitorRole")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorRoleConfigurations implements Cloneable
{
    /**
     * Monitored role name
     */
    @XmlElement(name = "name")
    private String roleName;
    
    /**
     * Monitor configuration groups of the role
     */
    @XmlElementWrapper(name = "monitor-configuration-groups")
    @XmlElement(name = "monitor-configuration-group")
    private ArrayList<MonitorGroupDefinition> groups;
    
    public String getRoleName()
    {
        return roleName;
    }
    
    public void setRoleName(String roleName)
    {
        this.roleName = roleName;
    }
    
    public ArrayList<MonitorGroupDefinition> getGroups()
    {
        return groups;
    }
    
    public void setGroups(ArrayList<MonitorGroupDefinition> groups)
    {
        this.groups = groups;
    }
    
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer("MonitorRoleConfigurations: roleName=");
        buff.append(roleName);
        
        return buff.toString();
    }
    
    @Override
    public MonitorRoleConfigurations clone() throws CloneNotSupportedException
    {
        // super.clone alone would share the groups list with the original. The fresh list replaces
        // it, so adding or removing groups in the copy leaves the original untouched.
        MonitorRoleConfigurations configs = (MonitorRoleConfigurations)super.clone();
        
        ArrayList<MonitorGroupDefinition> groupList = new ArrayList<MonitorGroupDefinition>();
        // The list is set before it is filled, which works because the copy holds the same list
        // object the loop adds to. A null groups field therefore becomes an empty list on the
        // copy, never null.
        configs.setGroups(groupList);
        
        //groups may be null
        if (null != groups)
        {
            for (MonitorGroupDefinition group : groups)
            {
                // Each group clone is shallow, so baseline data lists are still shared per group.
                MonitorGroupDefinition tempGroup = group.clone();
                groupList.add(tempGroup);
            }
        }
        
        return configs;
    }
}
