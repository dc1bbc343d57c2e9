/*
 * A host of the cluster as the controller's models refer to it: its id, host name and IP address.
 */
package com.huawei.bigdata.om.controller.api.model;

import com.huawei.bigdata.om.controller.api.v1.model.NodeV1;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.springframework.beans.BeanUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    private String hostName;

    private String ipAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Copies the same-named properties of the V1 node (id, hostName, ipAddress) into this node and
     * returns it.
     */
    public Node convertModel(NodeV1 nodeV1) throws IllegalAccessException, InvocationTargetException {
        BeanUtils.copyProperties(nodeV1, this);
        return this;
    }

    @Override
    public String toString() {
        return "Node [id=" + id + ", hostName=" + hostName + ", ipAddress=" + ipAddress + "]";
    }
}
