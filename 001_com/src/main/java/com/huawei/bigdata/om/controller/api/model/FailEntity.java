/*
 * An entity whose operation failed, and the operation (e.g. STOP, START); FailEntityV1 is its REST
 * form.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class FailEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String failEntity;

    private String operationType;

    public String getFailEntity() {
        return failEntity;
    }

    public void setFailEntity(String failEntity) {
        this.failEntity = failEntity;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
