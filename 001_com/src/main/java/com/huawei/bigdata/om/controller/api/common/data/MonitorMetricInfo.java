/*
 * A plain holder with no XML annotations for a metric's display name, its description and a
 * show-on-page flag. All three are stored as String, with the fields declared after the accessors.
 */
package com.huawei.bigdata.om.controller.api.common.data;

public class MonitorMetricInfo
{
    public MonitorMetricInfo()
    {
    }
    
    public String getMetricDisplayName()
    {
        return metricDisplayName;
    }
    
    public void setMetricDisplayName(String metricDisplayName)
    {
        this.metricDisplayName = metricDisplayName;
    }
    
    public String getMetricDescription()
    {
        return metricDescription;
    }
    
    public void setMetricDescription(String metricDescription)
    {
        this.metricDescription = metricDescription;
    }
    
    /**
     * The flag is kept as text and never parsed here, so callers must compare its string value
     * themselves.
     */
    public String getMetricShowOnPage()
    {
        return metricShowOnPage;
    }
    
    public void setMetricShowOnPage(String metricShowOnPage)
    {
        this.metricShowOnPage = metricShowOnPage;
    }
    
    /** 
    * 指标展示名显示名称
    */
    private String metricDisplayName;
    
    /** 
    * 指标描述
    */
    private String metricDescription;
    
    /** 
    * 指标是否在WEB页面进行显示
    */
    private String metricShowOnPage;
}
