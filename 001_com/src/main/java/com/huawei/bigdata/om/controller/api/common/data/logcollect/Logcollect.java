package com.huawei.bigdata.om.controller.api.common.data.logcollect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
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
 *         &lt;element ref="{}stacks"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"stacks"})
@XmlRootElement(name = "logcollect")
public class Logcollect {

    // Each stack is written as a stack element inside one stacks wrapper element, which matches
    // the schema's reference to stacks.
    @XmlElementWrapper(required = true)
    @XmlElement(name = "stack", required = true)
    protected List<Stack> stacks;

    // The list is created lazily, so the result is never null.
    public List<Stack> getStacks() {
        if (stacks == null) {
            stacks = new ArrayList<Stack>();
        }
        return this.stacks;
    }

    // The caller's list itself is stored, not a copy.
    public void setStacks(ArrayList<Stack> stacksList) {
        stacks = stacksList;
    }

}
