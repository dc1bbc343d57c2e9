/*
 * Groups topology nodes for a deployment view into two lists, omsNodeList and nodeList, and both
 * start empty. Getters return the live lists, setters replace them, and toString prints both.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model Class for UI to Represent the Deployment View of the Cluster.
 * 
 */
public class TopologyData {

    /**
     * OmsNodeList.
     */
    private List<TopologyNode> omsNodeList = new ArrayList<>();

    /**
     * NodeList.
     */
    private List<TopologyNode> nodeList = new ArrayList<>();

    /**
     * Gets the value of the nodeList property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot.
     * 
     * @return List
     */
    public List<TopologyNode> getNodeList() {
        return nodeList;
    }

    /**
     * Set nodeList.
     * 
     * @param nodeList
     */
    public void setNodeList(List<TopologyNode> nodeList) {
        this.nodeList = nodeList;
    }

    /**
     * Gets the value of the omsNodeList property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot.
     * 
     * @return List
     */
    public List<TopologyNode> getOmsNodeList() {
        return omsNodeList;
    }

    /*
     * Set omsNodeList
     */
    public void setOmsNodeList(List<TopologyNode> omsNodeList) {
        // Passing null replaces the empty default, and the getter then returns null.
        this.omsNodeList = omsNodeList;
    }

    @Override
    public String toString() {
        // A new instance prints as [omsNodeList=[], nodeList=[]], and each node prints through
        // TopologyNode's toString.
        return String.format("[omsNodeList=%s, nodeList=%s]", omsNodeList, nodeList);
    }

}
