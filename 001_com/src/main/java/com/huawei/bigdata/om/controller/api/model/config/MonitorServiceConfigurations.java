/*
 * Holds a monitored service's name, its own monitor configuration groups and the monitor
 * configurations of its roles, bound to XML by field. clone is the middle step of a deep copy.
 * Each group is copied with MonitorGroupDefinition.clone and each role with
 * MonitorRoleConfigurations.clone, which in turn copies that role's groups.
 * MonitorConfigurations.clone calls it for every service it holds.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Monitor configuration of a service
 * <p>
 * This class maps the service name, the monitor configuration groups of the
 * service and the monitor configurations of its roles.
 * </p>
 */
@XmlRootElement(name = "monitorService")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorServiceConfigurations implements Cloneable
{
    
    /**
     * Monitored service name
     */
    @XmlElement(name = "name")
    private String serviceName;
    
    /**
     * Monitor configuration groups of the service
     */
    @XmlElementWrapper(name = "monitor-configuration-groups")
    @XmlElement(name = "monitor-configuration-group")
    private ArrayList<MonitorGroupDefinition> groups;
    
    /**
     * Monitor service role configuration list
     */
    @XmlElementWrapper(name = "monitorRoles")
    @XmlElement(name = "monitorRole")
    private ArrayList<MonitorRoleConfigurations> roleConfigs;
 
    public String getServiceName()
    {
        return serviceName;
    }
    
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }
    
    public ArrayList<MonitorGroupDefinition> getGroups()
    {
        return groups;
    }
    
    public void setGroups(ArrayList<MonitorGroupDefinition> groups)
    {
        this.groups = groups;
    }
    
    public ArrayList<MonitorRoleConfigurations> getRoleConfigs()
    {
        return roleConfigs;
    }
    
    public void setRoleConfigs(ArrayList<MonitorRoleConfigurations> roleConfigs)
    {
        this.roleConfigs = roleConfigs;
    }
    
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer("MonitorServiceConfigurations: serviceName=");
        buff.append(serviceName);
        
        return buff.toString();
    }
    
    @Override
    public MonitorServiceConfigurations clone() throws CloneNotSupportedException
    {
        // The shallow copy still points at the original lists. Both are replaced next, so the copy
        // owns its own group and role lists.
        MonitorServiceConfigurations configs = (MonitorServiceConfigurations)super.clone();
        
        ArrayList<MonitorGroupDefinition> groupList = new ArrayList<MonitorGroupDefinition>();
        ArrayList<MonitorRoleConfigurations> roleList = new ArrayList<MonitorRoleConfigurations>();
        // Setting the empty lists first means a null list on the original yields an empty,
        // non-null list on the copy. The loops below fill these same list objects.
        configs.setGroups(groupList);
        configs.setRoleConfigs(roleList);
        
        //groups and role configurations may be null
        if (null != groups)
        {
            for (MonitorGroupDefinition group : groups)
            {
                MonitorGroupDefinition tempGroup = group.clone();
                groupList.add(tempGroup);
            }
        }
        
        if (null != roleConfigs)
        {
            for (MonitorRoleConfigurations role : roleConfigs)
            {
                // Role clones also copy each role's groups, so only the baseline data lists inside
                // groups stay shared with the original.
                MonitorRoleConfigurations tempRole = role.clone();
                roleList.add(tempRole);
            }
        }
        
        return configs;
    }
}
