/*
 * Holds one named group of tenant service settings for XML binding: a group name, an optional
 * schedule configuration and a set of service configurations. Because the access type is FIELD,
 * JAXB reads and writes the three fields directly rather than going through the getters and
 * setters.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <PRE>
 * ssp 服务配置分组参数
 * 
 * </PRE>
 */
@XmlRootElement(name = "ssp_services_config_group")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspServicesConfigGroup
{
    private String groupName = "";
    
    /**
     * Starts as null, so a group without a schedule marshals with no schedule element, and
     * toString prints "null" for it.
     */
    private SspScheduleConfiguration scheduleConfiguration = null;
    
    /**
     * Created empty, so the getter returns null only if a caller passes null to the setter.
     */
    private SspServicesConfigurations servicesConfigurations = new SspServicesConfigurations();
    
    public String getGroupName()
    {
        return groupName;
    }
    
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
    
    public SspScheduleConfiguration getScheduleConfiguration()
    {
        return scheduleConfiguration;
    }
    
    public void setScheduleConfiguration(SspScheduleConfiguration scheduleConfiguration)
    {
        this.scheduleConfiguration = scheduleConfiguration;
    }
    
    public SspServicesConfigurations getServicesConfigurations()
    {
        return servicesConfigurations;
    }
    
    public void setServicesConfigurations(SspServicesConfigurations servicesConfigurations)
    {
        this.servicesConfigurations = servicesConfigurations;
    }
    
    @Override
    public String toString()
    {
        return "SspServicesConfigGroup [groupName=" + groupName + ", scheduleConfiguration=" + scheduleConfiguration
            + ", servicesConfigurations=" + servicesConfigurations + "]";
    }
    
}
