/*
 * Holds a cluster status text and rows of health-check values for export, mapped to XML by field
 * access with default element names.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExportHealthCheckData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportHealthCheckData {
    /**
     * Both fields start non-null, an empty string and an empty list, so readers and toString see
     * empty values rather than null until a setter replaces them.
     */
    private String clusterStatus = new String();
    /**
     * Each row is a String array whose layout is set by the code that fills it.
     */
    private List<String[]> healthCheckInfo = new ArrayList<>();

    public String getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public List<String[]> getHealthCheckInfo() {
        return healthCheckInfo;
    }

    public void setHealthCheckInfo(List<String[]> healthCheckInfo) {
        this.healthCheckInfo = healthCheckInfo;
    }

    @Override
    public String toString() {
        StringBuilder strData = new StringBuilder();
        strData.append("[clusterStatus=").append(clusterStatus).append(", info=")
            .append(healthCheckInfo == null ? null : Arrays.deepToString(healthCheckInfo.toArray())).append("]");
        return strData.toString();
    }
}
