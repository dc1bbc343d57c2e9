/*
 * Holds the nodes and roles a step outcome refers to, plus an integer failure type, as XML data
 * marshalled from fields. It has no root element annotation, so it is bound as part of an
 * enclosing element.
 */
package com.huawei.bigdata.om.controller.api.model.progress;

import com.huawei.bigdata.om.controller.api.model.Node;
import com.huawei.bigdata.om.controller.api.model.Role;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The resource to step outcome with node info and role info.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Outcome implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start null, and their wrapper elements are left out while they are null.
     */
    @XmlElementWrapper(name = "node-infos")
    @XmlElement(name = "node-info")
    private ArrayList<Node> nodeInfos;

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private ArrayList<Role> roles;

    /**
     * Unannotated int that stays 0 until set.
     */
    private int failedType;

    public ArrayList<Role> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<Role> roles) {
        this.roles = roles;
    }

    public ArrayList<Node> getNodeInfos() {
        return nodeInfos;
    }

    public void setNodeInfos(ArrayList<Node> nodeInfos) {
        this.nodeInfos = nodeInfos;
    }

    /**
     * Omits failedType, so two outcomes that differ only in it print the same.
     */
    @Override
    public String toString() {
        return "Outcome [nodeInfos=" + nodeInfos + ", roles=" + roles + "]";
    }

    public int getFailedType() {
        return failedType;
    }

    public void setFailedType(int failedType) {
        this.failedType = failedType;
    }
}
