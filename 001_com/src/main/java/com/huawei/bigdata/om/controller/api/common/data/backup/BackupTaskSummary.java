/*
 * A JAXB-bound summary of one backup task: its creation time, cluster, task name, backup type,
 * period and most recent status and progress. Setters store values without checking them.
 */
package com.huawei.bigdata.om.controller.api.common.data.backup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BackupTaskSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupTaskSummary
{
    /**
     * Kept as a free-form String; no date format is enforced here.
     */
    private String createTime;
    
    private String clusterName;
    
    private String taskName;
    
    private String backupType;
    
    /**
     * The spelling peirod is also the XML element name under FIELD access, so renaming the field
     * changes the XML. It defaults to 0 when unset.
     */
    private int peirod;
    
    private String recentStatus;
    
    /**
     * A float that defaults to 0.0 when unset; nothing here limits its range.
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
    
    public void setBackupType(String backupType)
    {
        this.backupType = backupType;
    }
    
    public String getBackupType()
    {
        return this.backupType;
    }
    
    public void setPeirod(int peirod)
    {
        this.peirod = peirod;
    }
    
    public int getPeirod()
    {
        return this.peirod;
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
