/*
 * Returned by a health-check query and bound to XML through JAXB field access. It holds two status
 * strings and the Step list for each service.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import com.huawei.bigdata.om.controller.api.model.progress.Step;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 健康检测查询返回的数据结构
 */
@XmlRootElement(name = "QueryHealthCheckData")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryHealthCheckData
{
    
    // 健康检测进度
    private String clusterStatus;
    
    // 集群健康检测的状态
    private String status;
    
    // 服务健康检测Step组成的集合
    private ArrayList<Step> serviceSteps;
    
    public String getClusterStatus()
    {
        return clusterStatus;
    }
    
    public void setClusterStatus(String clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    /**
     * Returns the stored ArrayList itself, so changes a caller makes to it show up in this object;
     * it is null until set.
     */
    public ArrayList<Step> getServiceSteps()
    {
        return serviceSteps;
    }
    
    /**
     * The parameter must be an ArrayList, not just any List, because the field is declared with
     * that concrete type.
     */
    public void setServiceSteps(ArrayList<Step> serviceSteps)
    {
        this.serviceSteps = serviceSteps;
    }
}
