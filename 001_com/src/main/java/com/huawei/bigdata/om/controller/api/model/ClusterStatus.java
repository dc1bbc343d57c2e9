/*
 * XML-bound status snapshot of a cluster under root element "ClusterStatus". It holds id, task id,
 * version, name, current, last and target stack with their times, a status string, an operation
 * limit and error information. Ids start at -1 and strings at null, so a freshly built object, or
 * one unmarshalled from XML that lacks an element, keeps those defaults. Element names match the
 * field names, and the class has only accessors plus toString.
 */
package com.huawei.bigdata.om.controller.api.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ClusterStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClusterStatus
{
    @XmlElement(name = "clusterId")
    private int clusterId = -1;

    @XmlElement(name = "taskId")
    private long taskId = -1;

    @XmlElement(name = "clusterVersion")
    private String clusterVersion = null;

    @XmlElement(name = "clusterName")
    private String clusterName = null;

    @XmlElement(name = "clusterStack")
    private String clusterStack = null;

    @XmlElement(name = "clusterStackTime")
    private String clusterStackTime = null;

    @XmlElement(name = "clusterStatus")
    private String clusterStatus = null;

    @XmlElement(name = "lastStack")
    private String lastStack = null;

    @XmlElement(name = "lastStackTime")
    private String lastStackTime = null;

    @XmlElement(name = "targetStack")
    private String targetStack = null;

    @XmlElement(name = "operationLimit")
    private String operationLimit = null;

    @XmlElement(name = "errorInfo")
    private String errorInfo = null;

    public ClusterStatus()
    {
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Fields appear in a different order than declared, and targetStack is not printed.
        sb.append("clusterName=")
                .append(clusterName)
                .append(" clusterId=")
                .append(clusterId)
                .append(" clusterVersion=")
                .append(clusterVersion)
                .append(" clusterStack=")
                .append(clusterStack)
                .append(" clusterStackTime=")
                .append(clusterStackTime)
                .append(" clusterStatus=")
                .append(clusterStatus)
                .append(" lastStack=")
                .append(lastStack)
                .append(" lastStackTime=")
                .append(lastStackTime)
                .append(" taskId=")
                .append(taskId)
                .append(" errorInfo=")
                .append(errorInfo)
                .append(" operationLimit=")
                .append(operationLimit);

        return sb.toString();
    }

    public String getErrorInfo()
    {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo)
    {
        this.errorInfo = errorInfo;
    }

    public int getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(int clusterId)
    {
        this.clusterId = clusterId;
    }

    public long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(long taskId)
    {
        this.taskId = taskId;
    }

    public String getClusterVersion()
    {
        return clusterVersion;
    }

    public void setClusterVersion(String clusterVersion)
    {
        this.clusterVersion = clusterVersion;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String getClusterStack()
    {
        return this.clusterStack;
    }

    public void setClusterStack(String clusterStack)
    {
        this.clusterStack = clusterStack;
    }

    public String getLastTgtStack()
    {
        return this.targetStack;
    }

    /**
     * The parameter is named clusterStack, but the value is stored in targetStack; clusterStack
     * itself is left unchanged.
     */
    public void setLastTgtStack(String clusterStack)
    {
        this.targetStack = clusterStack;
    }

    public String getClusterStackTime()
    {
        return this.clusterStackTime;
    }

    public void setClusterStackTime(String clusterStackTime)
    {
        this.clusterStackTime = clusterStackTime;
    }

    public String getClusterStatus()
    {
        return this.clusterStatus;
    }

    public void setClusterStatus(String clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }

    public String getOperationLimit()
    {
        return this.operationLimit;
    }

    public void setOperationLimit(String operationLimit)
    {
        this.operationLimit = operationLimit;
    }

    public String getLastStackTime()
    {
        return this.lastStackTime;
    }

    public void setLastStackTime(String lastStackTime)
    {
        this.lastStackTime = lastStackTime;
    }
    
    public String getLastStack()
    {
        return this.lastStack;
    }
   
    public void setLastStack(String lastStack)
    {
        this.lastStack = lastStack;
    }
}
