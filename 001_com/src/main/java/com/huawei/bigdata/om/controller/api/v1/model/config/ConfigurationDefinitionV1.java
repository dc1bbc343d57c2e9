/*
 * REST (V1) form of a configuration item; ConfigurationDefinition.convertModel copies it by
 * property name.
 */
package com.huawei.bigdata.om.controller.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fields map to snake_case JSON keys such as default_value, config_group and v_type, while XML
 * uses the field names as written because access is by field.
 */
@XmlRootElement(name = "configuration-definition")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "ConfigurationDefinition", description = "配置项")
public class ConfigurationDefinitionV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

    /**
     * The value is held as a string whatever the item's type, and so is the default value next to
     * it.
     */
    @JsonProperty("value")
    private String value;

    @JsonProperty("default_value")
    private String defaultValue;

    @JsonProperty("description")
    private String description;

    @JsonProperty("type")
    private String type;

    /**
     * A plain string; nothing in this class checks it against any group list.
     */
    @JsonProperty("config_group")
    private String configGroup;

    /**
     * A single classification string per item, unlike the lists of classification objects that the
     * component and role levels carry.
     */
    @JsonProperty("classification")
    private String classification;

    /**
     * The value type; a sensitive type masks the value in the converted model's toString.
     */
    @JsonProperty("v_type")
    private String vType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfigGroup() {
        return configGroup;
    }

    public void setConfigGroup(String configGroup) {
        this.configGroup = configGroup;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    /**
     * The getter is getvType, not getVType: JavaBeans naming derives the property vType from
     * getvType, matching the field, whereas getVType would yield the property VType, which copying
     * by property name would not match, so keep this spelling.
     */
    public String getvType() {
        return vType;
    }

    /**
     * The setter must keep the same lowercase v for the same reason, or the property stops being
     * writable under the name vType.
     */
    public void setvType(String vType) {
        this.vType = vType;
    }
}
