/*
 * Keeps the basic and detail configuration lists for tenant services and looks up a basic
 * configuration by service name. Both lists start empty. The setters store the given lists by
 * reference, and the getters return the same live lists, so a caller's edits change this object.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <PRE>
 * 租户服务配置项
 * 
 * </PRE>
 */
public class SspServicesConfigurations
{
    /**
     * ssp服务基本配置项集合
     */
    private List<SspServiceBasicConfiguration> basicConfigurations = new ArrayList<SspServiceBasicConfiguration>();
    
    /**
     * ssp服务详细配置项集合
     */
    private List<SspServiceDetailConfiguration> detailConfigurations = new ArrayList<SspServiceDetailConfiguration>();
    
    public List<SspServiceBasicConfiguration> getBasicConfigurations()
    {
        return basicConfigurations;
    }
    
    public void setBasicConfigurations(List<SspServiceBasicConfiguration> basicConfigurations)
    {
        this.basicConfigurations = basicConfigurations;
    }
    
    public List<SspServiceDetailConfiguration> getDetailConfigurations()
    {
        return detailConfigurations;
    }
    
    public void setDetailConfigurations(List<SspServiceDetailConfiguration> detailConfigurations)
    {
        this.detailConfigurations = detailConfigurations;
    }
    
    /**
     * Returns the first basic configuration whose service name equals componentName exactly, or
     * null when the name is null, empty or whitespace, when the list is null or empty, or when
     * nothing matches. The match is case-sensitive: "HDFS" does not match an entry named "hdfs".
     */
    public SspServiceBasicConfiguration getSspServiceBasicConfiguration(String componentName)
    {
        if (StringUtils.isNotBlank(componentName) && basicConfigurations != null && !basicConfigurations.isEmpty())
        {
            for (SspServiceBasicConfiguration sspServiceBasicConfiguration : basicConfigurations)
            {
                // StringUtils.equals is null-safe, so an entry whose service name is null simply
                // does not match instead of throwing.
                if (StringUtils.equals(componentName, sspServiceBasicConfiguration.getServiceName()))
                {
                    return sspServiceBasicConfiguration;
                }
            }
        }
        return null;
    }
    
    @Override
    public String toString()
    {
        return "SspServicesConfigurations [basicConfigurations=" + basicConfigurations + ", detailConfigurations="
            + detailConfigurations + "]";
    }
    
}
