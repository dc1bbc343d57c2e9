/*
 * Describes one monitor configuration group with a name, an ID and a list of baseline data, bound
 * to XML by field. Its clone is shallow, so a copy shares the baseline data list with the
 * original. The role and service clone methods call this clone for each of their groups.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import com.huawei.bigdata.om.controller.api.common.monitor.bean.BaselineDataBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Monitor configuration group model
 * <p>
 * Holds the name and ID of a monitor configuration group and its baseline data.
 * </p>
 */
@XmlRootElement(name = "monitor-configuration-group")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorGroupDefinition implements Cloneable
{
    @XmlElement(name = "name")
    private String name;
    
    /**
     * Even without an XmlElement annotation, this field and baselineData are bound because of
     * field access, each under an element named after the field.
     */
    private String groupID;
    
    private List<BaselineDataBean> baselineData;

    public String getGroupID()
    {
        return groupID;
    }

    public void setGroupID(String groupID)
    {
        this.groupID = groupID;
    }

    public String getName()
    {
        return name;
    }
    
    public void setName(String groupName)
    {
        name = groupName;
    }
    
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("MonitorGroupDefinition");
        buffer.append(" groupName=").append(name);
        
        return buffer.toString();
    }
    @Override
    
    public MonitorGroupDefinition clone() throws CloneNotSupportedException
    {
        // Object.clone copies field references only, so editing the baselineData list through the
        // copy also changes the original.
        return (MonitorGroupDefinition)super.clone();
    }

    public void setBaselineData(List<BaselineDataBean> baselineData)
    {
        this.baselineData = baselineData;
    }

    public List<BaselineDataBean> getBaselineData()
    {
        return baselineData;
    }
}
