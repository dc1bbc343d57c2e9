/*
 * One collected performance value: its key and value, the collection time, and the object and scope
 * it was collected for.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model;

/**
 * Plain mutable holder with no validation: every field starts null and each setter stores its
 * argument as given.
 */
public class PMData {
    private String keyName;

    /**
     * Text whatever the metric's type; any conversion is left to the reader.
     */
    private String keyValue;

    /**
     * Kept as text; the class neither parses nor checks its format.
     */
    private String collectionTime;

    private String objName;

    private String scopeName;

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }
}
