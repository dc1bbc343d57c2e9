/*
 * REST (V1) form of a classification of configuration items.
 */
package com.huawei.bigdata.om.controller.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configuration-classification")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "ClassificationDefinition", description = "配置分类")
public class ClassificationDefinitionV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ClassificationDefinition.convertModel finds these values through the getter and setter
     * names, so renaming a pair here stops it from being copied without any error.
     */
    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
