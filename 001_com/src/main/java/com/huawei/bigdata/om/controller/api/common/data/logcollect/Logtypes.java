package com.huawei.bigdata.om.controller.api.common.data.logcollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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
 *       &lt;sequence>
 *         &lt;element ref="{}component" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"component"})
@XmlRootElement(name = "logtypes")
public class Logtypes {
    // Components are written as repeated component elements with no wrapper. There is no setter,
    // so callers change the list through getComponent.
    @XmlElement(required = true)
    protected List<Component> component;

    /**
     * Gets the value of the component property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the component property.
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

    // This sorts the live list in place by name, ignoring case: "alpha" comes before "Beta".
    // Collections.sort is stable, so names that differ only in case keep their current order. A
    // component with a null name makes compare throw NullPointerException.
    public void sort() {
        Comparator<Component> comp = new Comparator<Component>() {
            @Override
            public int compare(Component o1, Component o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        Collections.sort(getComponent(), comp);
    }
}
