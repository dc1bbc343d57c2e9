/*
 * Root of the monitor threshold tree, holding monitor types, each with its services, roles and
 * groups. clone copies the whole tree by cloning each type, whose clone clones its services, and
 * so on down to the groups. Only the baseline data lists inside groups stay shared with the
 * original.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Monitor threshold configurations of all monitor types
 * <p>
 * This class maps the list of monitor type configurations.
 * </p>
 */
@XmlRootElement(name = "monitorThreshold")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorThresholdConfigurations implements Cloneable
{
    /**
     * Monitor Type List
     */
    @XmlElementWrapper(name = "monitorType-configurations")
    @XmlElement(name = "monitorType-configuration")
    private ArrayList<MonitorConfigurations> monitorTypes;
    
    public ArrayList<MonitorConfigurations> getMonitorTypes()
    {
        return monitorTypes;
    }
    
    public void setMonitorTypes(ArrayList<MonitorConfigurations> monitorTypes)
    {
        this.monitorTypes = monitorTypes;
    }
    
    @Override
    public String toString()
    {
        // Constant text, so no field values appear in logs.
        return "MonitorThresholdConfigurations";
    }
    
    @Override
    public MonitorThresholdConfigurations clone() throws CloneNotSupportedException
    {
        MonitorThresholdConfigurations configs = (MonitorThresholdConfigurations)super.clone();
        
        ArrayList<MonitorConfigurations> typeList = new ArrayList<MonitorConfigurations>();
        
        //monitor types may be null
        if (null != monitorTypes)
        {
            for (MonitorConfigurations type : monitorTypes)
            {
                // Types are cloned in order, so the copy keeps the original sequence.
                MonitorConfigurations tempType = type.clone();
                typeList.add(tempType);
            }
        }
        // The list is set after the loop, and a null type list on the original becomes an empty
        // list on the copy.
        configs.setMonitorTypes(typeList);
        
        return configs;
    }
}
