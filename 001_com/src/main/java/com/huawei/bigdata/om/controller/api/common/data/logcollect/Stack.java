package com.huawei.bigdata.om.controller.api.common.data.logcollect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element ref="{}component" maxOccurs="unbounded"/>
 *         &lt;sequence>
 *           &lt;element ref="{}component" minOccurs="0"/>
 *         &lt;/sequence>
 *       &lt;/choice>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "stack")
public class Stack implements Cloneable {

    /**
     * Components are written as repeated component elements directly under stack, with no wrapper.
     * No propOrder is given, because a single element has no order to fix. The schema allows zero
     * components; getComponent then returns an empty list.
     */
    @XmlElement
    protected List<Component> component;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the component property.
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
     * getComponent().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Component }
     * 
     * 
     */
    public List<Component> getComponent() {
        // The list is created lazily, so the result is never null.
        if (component == null) {
            component = new ArrayList<Component>();
        }
        return this.component;
    }

    /**
     * The list is stored by reference. clone relies on this when it fills the new list after
     * setting it.
     */
    public void setComponent(List<Component> component) {
        this.component = component;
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
    public Stack clone() throws CloneNotSupportedException {
        // This deep copy works the same way as Component.clone: a new list holds a clone of each
        // component, so edits to either tree never reach the other. The name is shared as an
        // immutable string.
        Stack clone = (Stack) super.clone();
        List<Component> componentClones = new ArrayList<Component>();
        clone.setComponent(componentClones);
        for (Component component : this.getComponent()) {
            componentClones.add(component.clone());
        }
        return clone;
    }
}
