package com.huawei.bigdata.om.controller.api.common.data.logcollect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *       &lt;sequence>
 *         &lt;element ref="{}property" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"property"})
@XmlRootElement(name = "component")
public class Component implements Cloneable {

    // FIELD access maps this list to the repeated property elements even without an annotation. It
    // stays null until it is read, set or unmarshalled.
    protected List<Property> property;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Property }
     * 
     * 
     */
    public List<Property> getProperty() {
        // The list is created lazily, so callers always get a non-null list to add to.
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return this.property;
    }

    // The given list is kept by reference, not copied. Null is allowed; the next getProperty call
    // replaces it with an empty list.
    public void setProperty(List<Property> property) {
        this.property = property;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    @Override
    public Component clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the clone would share this object's property
        // list. The list is replaced below so that edits to the clone's list never reach this
        // object. The name string is shared, which is harmless because it is immutable.
        Component clone = (Component) super.clone();
        List<Property> clonePropertys = new ArrayList<Property>();
        clone.setProperty(clonePropertys);
        // Each Property is cloned as well. Calling getProperty here leaves this object with an
        // empty list if it had none. A null entry throws NullPointerException.
        for (Property property : this.getProperty()) {
            clonePropertys.add(property.clone());
        }
        return clone;
    }
}
