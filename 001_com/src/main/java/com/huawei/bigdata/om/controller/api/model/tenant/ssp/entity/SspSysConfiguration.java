/*
 * Wraps a list of system configuration items for XML binding and can pull out their names in list
 * order.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <PRE>
 * 系统配置属性集合
 * 
 * </PRE>
 */
@XmlRootElement(name = "ssp_sys_configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspSysConfiguration
{
    private List<SspConfiguration> configurations = new ArrayList<SspConfiguration>();
    
    public List<SspConfiguration> getConfigurations()
    {
        return configurations;
    }
    
    public void setConfigurations(List<SspConfiguration> configurations)
    {
        this.configurations = configurations;
    }
    
    /**
     * Builds a new list holding each item's name in the same order, with duplicates and null names
     * kept. It returns null rather than an empty list when configurations is null or empty, so
     * callers must check for null.
     */
    public List<String> fetchItemNames()
    {
        if (configurations != null && !configurations.isEmpty())
        {
            List<String> itemNames = new ArrayList<String>();
            for (SspConfiguration configuration : configurations)
            {
                itemNames.add(configuration.getName());
            }
            return itemNames;
        }
        return null;
    }
    
    @Override
    public String toString()
    {
        return "SspSysConfiguration [configurations=" + configurations + "]";
    }
    
}
