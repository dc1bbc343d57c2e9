/*
 * REST model of a cluster node in which only id, name and ip_address carry explicit JSON names and
 * Swagger text, while the other fields, hidden from Swagger, hold host name, resource figures,
 * network counters, rack, group, state and the node's role instances. Equality and hash code rest
 * only on businessIpAddress, hostName and ipAddress, so two nodes with the same addresses and host
 * name are equal whatever their id, name or metrics. Accessors store and return the given
 * references directly, including the file-system array and the instance collection.
 */
package com.huawei.bigdata.om.controller.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bigdata.om.controller.api.common.metrics.FileSystemDetails;
import com.huawei.bigdata.om.controller.api.model.EntityHealthState;
import com.huawei.bigdata.om.controller.api.model.EntityState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Node Object
 */
@XmlRootElement(name = "node-info")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "Node", description = "实例对象")
public class NodeV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "id", value = "实例id")
    @JsonProperty("id")
    private String id;

    @ApiModelProperty(name = "name", value = "实例名称")
    @JsonProperty("name")
    private String name;

    @ApiModelProperty(name = "ip_address", value = "实例的ip地址")
    @JsonProperty("ip_address")
    private String ipAddress;

    /**
     * Kept apart from ipAddress; together with hostName it forms the key used by equals and
     * hashCode.
     */
    @ApiModelProperty(hidden = true)
    private String businessIpAddress;

    @ApiModelProperty(hidden = true)
    private String hostName;

    /**
     * Starts null, unlike healthStatus, which has the same type but defaults to UNKNOWN; the two
     * are set independently.
     */
    @ApiModelProperty(hidden = true)
    private EntityHealthState nodeStatus;

    /**
     * Resource figures from here on are plain strings stored exactly as given; no unit or number
     * format is checked in this class.
     */
    @ApiModelProperty(hidden = true)
    private String totalMemory;

    @ApiModelProperty(hidden = true)
    private String availableMemory;

    @ApiModelProperty(hidden = true)
    private String totalHardDiskSpace;

    @ApiModelProperty(hidden = true)
    private String availableHardDiskSpace;

    @ApiModelProperty(hidden = true)
    private String noOfCPUs;

    @ApiModelProperty(hidden = true)
    private String availableSwapMemory;

    @ApiModelProperty(hidden = true)
    private String totalSwapMemory;

    @ApiModelProperty(hidden = true)
    private String cpuUsage;

    @ApiModelProperty(hidden = true)
    private String nodeGroup;

    /**
     * Starts null until setOperationalState is called, and toString then prints it as null.
     */
    @ApiModelProperty(hidden = true)
    private EntityState operationalState;

    @ApiModelProperty(hidden = true)
    private EntityHealthState healthStatus = EntityHealthState.UNKNOWN;

    /**
     * Starts as an empty array rather than null, so callers can loop over it before any set; its
     * XML element name differs from the field name.
     */
    @XmlElement(name = "fileSystemDetailsArr")
    @ApiModelProperty(hidden = true)
    private FileSystemDetails[] fileSystemDetails = {};

    @ApiModelProperty(hidden = true)
    private String rack;

    @ApiModelProperty(hidden = true)
    private String networkRead;

    @ApiModelProperty(hidden = true)
    private String networkWrite;

    /**
     * Unlike fileSystemDetails this has no empty default, so getInstances returns null until set.
     */
    @ApiModelProperty(hidden = true)
    private Collection<RoleInstanceV1> instances;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getBusinessIpAddress() {
        return businessIpAddress;
    }

    public void setBusinessIpAddress(String businessIpAddress) {
        this.businessIpAddress = businessIpAddress;
    }

    public void setRack(String rack) {
        this.rack = rack;
    }

    public String getHostName() {
        return hostName;
    }

    public String getNodeGroup() {
        return nodeGroup;
    }

    public void setNodeGroup(String nodeGroup) {
        this.nodeGroup = nodeGroup;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }

    public String getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory(String availableMemory) {
        this.availableMemory = availableMemory;
    }

    public String getTotalHardDiskSpace() {
        return totalHardDiskSpace;
    }

    public void setTotalHardDiskSpace(String totalHardDiskSpace) {
        this.totalHardDiskSpace = totalHardDiskSpace;
    }

    public String getAvailableHardDiskSpace() {
        return availableHardDiskSpace;
    }

    public void setAvailableHardDiskSpace(String availableHardDiskSpace) {
        this.availableHardDiskSpace = availableHardDiskSpace;
    }

    public String getNoOfCPUs() {
        return noOfCPUs;
    }

    public void setNoOfCPUs(String noOfCPUs) {
        this.noOfCPUs = noOfCPUs;
    }

    /**
     * Prints identity, address, rack and state fields only; resource figures, file systems and
     * instances are left out.
     */
    @Override
    public String toString() {
        return "Node [id=" + id + ", name=" + name + ", ipAddress=" + ipAddress + ","
                + "businessIpAddress=" + businessIpAddress + ", hostName=" + hostName
                + ", rack=" + rack + ", operationalState=" + operationalState + ", healthStatus="
                + healthStatus + "]";
    }

    public String getAvailableSwapMemory() {
        return availableSwapMemory;
    }

    public void setAvailableSwapMemory(String availableSwapMemory) {
        this.availableSwapMemory = availableSwapMemory;
    }

    public String getTotalSwapMemory() {
        return totalSwapMemory;
    }

    public void setTotalSwapMemory(String totalSwapMemory) {
        this.totalSwapMemory = totalSwapMemory;
    }

    public String getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(String cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    /**
     * Returns the held array itself, so changes the caller makes to its elements show in this
     * node.
     */
    public FileSystemDetails[] getFileSystemDetails() {
        return fileSystemDetails;
    }

    /**
     * Stores the given array without copying; null is accepted and replaces the empty default.
     */
    public void setFileSystemDetails(FileSystemDetails[] fileSystemDetails) {
        this.fileSystemDetails = fileSystemDetails;
    }

    public EntityHealthState getNodeStatus() {
        return nodeStatus;
    }

    /**
     * Method to obtain rack details.
     *
     * @return String rack
     */
    public String getRack() {
        return rack;
    }

    public void setNodeStatus(EntityHealthState nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public void setOperationalState(EntityState entityState) {
        this.operationalState = entityState;

    }

    public EntityState getOperationalState() {
        return operationalState;
    }


    public EntityHealthState getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(EntityHealthState healthStatus) {
        this.healthStatus = healthStatus;
    }

    public String getNetworkRead() {
        return networkRead;
    }

    public void setNetworkRead(String networkRead) {
        this.networkRead = networkRead;
    }

    public String getNetworkWrite() {
        return networkWrite;
    }

    public void setNetworkWrite(String networkWrite) {
        this.networkWrite = networkWrite;
    }

    public Collection<RoleInstanceV1> getInstances() {
        return instances;
    }

    /**
     * Keeps the caller's collection, so later changes to it are seen through getInstances.
     */
    public void setInstances(Collection<RoleInstanceV1> instances) {
        this.instances = instances;
    }

    /**
     * Folds the three equality fields in the order businessIpAddress, hostName, ipAddress as
     * result = 31 * result + fieldHash, with null counted as 0; with all three null the result is
     * ((1*31+0)*31+0)*31+0 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((businessIpAddress == null) ? 0 : businessIpAddress.hashCode());
        result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
        result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NodeV1 other = (NodeV1) obj;
        // Each field check is null-safe: null matches only null, otherwise String.equals decides.
        if (businessIpAddress == null) {
            if (other.businessIpAddress != null) {
                return false;
            }
        } else if (!businessIpAddress.equals(other.businessIpAddress)) {
            return false;
        }
        if (hostName == null) {
            if (other.hostName != null) {
                return false;
            }
        } else if (!hostName.equals(other.hostName)) {
            return false;
        }
        if (ipAddress == null) {
            if (other.ipAddress != null) {
                return false;
            }
        } else if (!ipAddress.equals(other.ipAddress)) {
            return false;
        }
        return true;
    }
}
