package com.huawei.bigdata.om.controller.api.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Monitor configuration type
 * <p>
 * This class maps the configuration of a monitor type: its name and the
 * monitor configurations of the services included in it.
 * </p>
 */
@XmlRootElement(name = "monitorType-configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorConfigurations implements Cloneable
{
    /**
     * Monitor type name
     */
    @XmlElement(name = "name")
    private String typeName;
    
    /**
     * Service configurations of this monitor type
     */
    @XmlElementWrapper(name = "monitorServices")
    @XmlElement(name = "monitorService")
    private ArrayList<MonitorServiceConfigurations> serviceConfigs;
    
    public String getTypeName()
    {
        return typeName;
    }
    
    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }
    
    public ArrayList<MonitorServiceConfigurations> getServiceConfigs()
    {
        return serviceConfigs;
    }
    
    public void setServiceConfigs(ArrayList<MonitorServiceConfigurations> serviceConfigs)
    {
        this.serviceConfigs = serviceConfigs;
    }
    
    @Override
    public String toString()
    {
        // Prints only typeName, not the service configurations.
        StringBuffer buff = new StringBuffer("MonitorConfigurations: type=");
        buff.append(typeName);
        
        return buff.toString();
    }
    
    @Override
    public MonitorConfigurations clone() throws CloneNotSupportedException
    {
        // super.clone copies the serviceConfigs reference, so the clone would share the list. It
        // is replaced with a new list below.
        MonitorConfigurations configs = (MonitorConfigurations)super.clone();
        
        // The clone always gets a list, even when this object's list is null, so callers of the
        // clone never see null.
        ArrayList<MonitorServiceConfigurations> serviceList = new ArrayList<MonitorServiceConfigurations>();
        configs.setServiceConfigs(serviceList);
        //clone each service configuration, if there are any
        if (null != serviceConfigs)
        {
            for (MonitorServiceConfigurations service : serviceConfigs)
            {
                // Entries must be non-null. Each service is cloned deeply down to its groups and
                // roles, so changes to the clone's services do not affect this object.
                MonitorServiceConfigurations tempService = service.clone();
                serviceList.add(tempService);
            }
        }
        
        return configs;
    }
}
