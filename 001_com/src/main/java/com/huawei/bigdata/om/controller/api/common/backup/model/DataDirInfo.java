/*
 * A tree node that describes one directory or file entry, with flags for leaf, file and snapshot
 * support. Nodes nest through the children list, which starts empty and is swapped wholesale by
 * setChildren; toString walks the whole subtree through the list's own toString.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataDirInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataDirInfo {
    private String name;
    /**
     * The accessors are isLeaf and setLeaf, so a bean or JSON mapper may name this property "leaf"
     * while JAXB, reading fields, uses "isLeaf".
     */
    private boolean isLeaf;
    private boolean isFile;
    private boolean snapshotEnable;
    private List<DataDirInfo> children = new ArrayList<DataDirInfo>();

    public DataDirInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean isSnapshotEnable() {
        return snapshotEnable;
    }

    public void setSnapshotEnable(boolean snapshotEnable) {
        this.snapshotEnable = snapshotEnable;
    }

    /**
     * Replaces the list reference itself, so later edits to the caller's list show up in this
     * node.
     */
    public void setChildren(List<DataDirInfo> children) {
        this.children = children;
    }

    public List<DataDirInfo> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "DataDirInfo [name=" + name + ", isLeaf=" + isLeaf + ", isFile=" + isFile
                + ", snapshotEnable=" + snapshotEnable + ", children=" + children + "]";
    }
}
