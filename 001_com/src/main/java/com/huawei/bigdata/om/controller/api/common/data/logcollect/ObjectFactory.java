package com.huawei.bigdata.om.controller.api.common.data.logcollect;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.huawei.bigdata.om.controller.api.common.data.logcollect package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.huawei.bigdata.om.controller.api.common.data.logcollect
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Logcollect }
     * 
     */
    public Logcollect createLogcollect() {
        // JAXB finds this factory through @XmlRegistry. Every method here returns a new, empty
        // instance and shares no state between calls.
        return new Logcollect();
    }

    /**
     * Create an instance of {@link Stack }
     * 
     */
    public Stack createStack() {
        return new Stack();
    }

    /**
     * Create an instance of {@link Stack }
     * 
     */
    public Stack createLogcollectStacks() {
        // This behaves like createStack. Both the stack element and the entries of the stacks
        // wrapper use the same Stack class, so each method returns a fresh Stack.
        return new Stack();
    }
    
    /**
     * Create an instance of {@link Component }
     * 
     */
    public Component createComponent() {
        return new Component();
    }

    /**
     * Create an instance of {@link Property }
     * 
     */
    public Property createProperty() {
        return new Property();
    }
    /**
     * Create an instance of {@link Logtypes }
     * 
     */
    public Logtypes createLogtypes() {
        return new Logtypes();
    }
}
