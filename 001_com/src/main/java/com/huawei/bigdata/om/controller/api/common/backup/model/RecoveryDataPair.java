/*
 * Maps one piece of source data to the directory and namespace it is restored into. RecoveryConfig
 * keeps a list of these, and toString shows all three values for logging.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "recoverydatapair")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryDataPair {
    private String sourceData;
    private String targetDir;
    private String targetNamespace;

    public RecoveryDataPair() {}

    public String getSourceData() {
        return sourceData;
    }

    public void setSourceData(String sourceData) {
        this.sourceData = sourceData;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    @Override
    public String toString() {
        return "RecoveryDataPair [sourceData=" + sourceData + ", targetDir=" + targetDir + ", targetNamespace="
                + targetNamespace + "]";
    }
}
