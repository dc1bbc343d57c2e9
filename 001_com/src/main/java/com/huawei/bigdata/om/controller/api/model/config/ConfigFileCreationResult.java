package com.huawei.bigdata.om.controller.api.model.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a configuration file creation
 */
@XmlRootElement (name = "configFileCreationResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigFileCreationResult {
    
    // Starts as false, so an unset result is reported as failure rather than null. The setter
    // still accepts null.
    @XmlElement (name = "result")
    private Boolean result = false;

    /**
     * Returns the result of the configuration file creation (Value: true or false).
     */
    public Boolean isResult() {
        return result;
    }

    /**
     * Result (Value: true or false)
     */
    public void setResult(Boolean result) {
        this.result = result;
    }
}
