package com.huawei.bigdata.om.controller.api.common.data.logcollect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;element ref="{}path"/>
 *         &lt;sequence>
 *           &lt;element ref="{}type"/>
 *           &lt;element ref="{}path"/>
 *         &lt;/sequence>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"type", "path"})
@XmlRootElement(name = "property")
public class Property implements Cloneable {

    // propOrder writes type before path when marshalled. Both fields are plain strings that stay
    // null until they are set or unmarshalled.
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String path;

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the path property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setPath(String value) {
        this.path = value;
    }
    
    @Override
    public Property clone() throws CloneNotSupportedException {
        // A shallow copy is enough here. The only fields are Strings, which are immutable, so the
        // clone shares nothing that can change.
        return (Property) super.clone();
    }
}
