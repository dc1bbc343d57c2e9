/*
 * Describes one host in the deployment view: its host name, two IP address strings and the role
 * instances placed on it. It is the element type of TopologyData's lists. Its role instance list
 * starts empty and is handed out live, so entries added through getRoleInstances are kept in this
 * node.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model Class for UI to Represent the Deployment View of the Cluster.
 *
 */
public class TopologyNode {

    private String hostName;

    /**
     * ipAddress and businessIpAddress are separate strings with no check or conversion, and either
     * may be null until set.
     */
    private String ipAddress;

    private String businessIpAddress;

    /**
     * The list starts empty, so the getter does not return null on a new instance;
     * setRoleInstances replaces it with the caller's list, including null.
     */
    private List<TopologyRoleInstance> roleInstances = new ArrayList<>();

    /**
     * Gets the value of the hostName property.
     * 
     * @return possible object is {@link String }
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Set the value of the hostName property.
     * 
     * @param hostName allowed object is {@link String }
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Gets the value of the ipAddress property.
     * 
     * @return possible object is {@link String }
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Set the value of the ipAddress property.
     * 
     * @param ipAddress allowed object is {@link String }
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Gets the value of the businessIpAddress property.
     * 
     * @return possible object is {@link String }
     */
    public String getBusinessIpAddress() {
        return businessIpAddress;
    }

    /**
     * Set the value of the businessIpAddress property.
     * 
     * @param businessIpAddress allowed object is {@link String }
     */
    public void setBusinessIpAddress(String businessIpAddress) {
        this.businessIpAddress = businessIpAddress;
    }

    /**
     * Gets the value of the roleInstances property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot.
     * 
     * @return List {@link TopologyRoleInstance }
     */
    public List<TopologyRoleInstance> getRoleInstances() {
        return roleInstances;
    }

    public void setRoleInstances(List<TopologyRoleInstance> roleInstances) {
        this.roleInstances = roleInstances;
    }

    @Override
    public String toString() {
        // Prints all four fields and renders role instances through each TopologyRoleInstance's
        // toString; strings that were never set print as null.
        return String.format("[hostName=%s, ipAddress=%s, buusinessIpAddress=%s, topologyRoleInstance=%s]", hostName, ipAddress, businessIpAddress,
                roleInstances);
    }

}
