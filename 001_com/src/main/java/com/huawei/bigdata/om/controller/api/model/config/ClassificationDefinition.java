/*
 * A classification of configuration items: its name and description.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import com.huawei.bigdata.om.controller.api.v1.model.config.ClassificationDefinitionV1;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.BeanUtils;

/**
 * JAXB reads and writes the private fields directly because of field access, and the root element
 * name is the same one ClassificationDefinitionV1 uses, so both forms marshal to the same XML
 * element.
 */
@XmlRootElement(name = "configuration-classification")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassificationDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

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

    // Copies the same-named properties of the V1 model onto this instance and returns this.
    public ClassificationDefinition convertModel(ClassificationDefinitionV1 classificationDefinitionV1)
            throws IllegalAccessException, InvocationTargetException {
        // Spring's copy matches getter and setter pairs by property name and type, so name and
        // description come across; a null in the V1 object overwrites the value held here.
        BeanUtils.copyProperties(classificationDefinitionV1, this);
        // Returning this lets a caller write new ClassificationDefinition().convertModel(v1) as
        // one expression.
        return this;
    }
}
