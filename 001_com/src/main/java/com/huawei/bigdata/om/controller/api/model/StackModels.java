/*
 * Holds a list of StackModel objects, bound to XML as model elements under a models root, and
 * supports a deep copy through clone.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO for holding Models.
 *
 */

@XmlRootElement(name = "models")
@XmlAccessorType(XmlAccessType.FIELD)
public class StackModels implements Cloneable {

    @XmlElement(name = "model")
    private List<StackModel> models;

    public List<StackModel> getModes() {
        return models;
    }

    public void setModes(List<StackModel> modes) {
        this.models = modes;
    }

    @Override
    public String toString() {
        return "Models:" + models;
    }

    /**
     * super.clone copies only the list reference, so a new list replaces it and is filled with
     * each model's own clone. models must be non-null, or the loop throws NullPointerException.
     */
    @Override
    public StackModels clone() throws CloneNotSupportedException {
        StackModels stackModels = (StackModels) super.clone();
        List<StackModel> models = new ArrayList<>();
        stackModels.setModes(models);
        for (final StackModel tmp : this.getModes()) {
            models.add(tmp.clone());
        }
        return stackModels;
    }
}
