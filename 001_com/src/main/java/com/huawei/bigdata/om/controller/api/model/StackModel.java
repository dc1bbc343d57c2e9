/*
 * A model of a stack, one "model" element of StackModels.
 */
package com.huawei.bigdata.om.controller.api.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StackModel implements Cloneable {

    @Override
    public StackModel clone() throws CloneNotSupportedException {
        return (StackModel) super.clone();
    }
}
