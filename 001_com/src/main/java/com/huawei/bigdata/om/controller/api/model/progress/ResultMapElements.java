/*
 * Carries one flattened node, parameter and result triple for ResultMapAdapter. Each public field
 * is its own XML element, and the empty constructor lets JAXB create instances.
 */
package com.huawei.bigdata.om.controller.api.model.progress;

import javax.xml.bind.annotation.XmlElement;

/**
 * class Result Map Elements
 *
 */
public class ResultMapElements {

    @XmlElement
    public String node;

    @XmlElement
    public String parameter;

    @XmlElement
    public String result;

    public ResultMapElements() {
    }

    public ResultMapElements(String node, String parameter, String result) {
        this.node = node;
        this.parameter = parameter;
        this.result = result;
    }
}
