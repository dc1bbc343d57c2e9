/*
 * A JAXB-bound summary of one recovery task, with the same fields as BackupTaskSummary minus
 * backup type and period. Setters do no checking.
 */
package com.huawei.bigdata.om.controller.api.common.data.backup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element name starts in lower case, unlike BackupTaskSummary, so XML for the two differs
 * in case.
 */
@XmlRootElement(name = "recoveryTaskSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryTaskSummary
{
    private String createTime;
    
    private String clusterName;
    
    private String taskName;
    
    private String recentStatus;
    
    /**
     * A float that defaults to 0.0 when unset, with no range check.
     */
    private float recentProgress;
    
    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }
    
    public String getCreateTime()
    {
        return this.createTime;
    }
    
    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }
    
    public String getClusterName()
    {
        return clusterName;
    }
    
    public void setTaskName(String taskName)
    {
        this.taskName = taskName;
    }
    
    public String getTaskName()
    {
        return this.taskName;
    }
    
    public void setRecentStatus(String recentStatus)
    {
        this.recentStatus = recentStatus;
    }
    
    public String getRecentStatus()
    {
        return this.recentStatus;
    }
    
    public void setRecentProgress(float recentProgress)
    {
        this.recentProgress = recentProgress;
    }
    
    public float getRecentProgress()
    {
        return this.recentProgress;
    }
    
}
