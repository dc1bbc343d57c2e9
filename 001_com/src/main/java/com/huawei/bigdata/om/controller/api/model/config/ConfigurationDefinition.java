package com.huawei.bigdata.om.controller.api.model.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.bigdata.om.common.utils.StringHelper;
import com.huawei.bigdata.om.controller.api.common.Constants;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationDefinitionV1;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.BeanUtils;

/**
 * This class is used to map a single configuration item
 * <p>
 * It holds the name, value, default value, description, grouping and
 * classification attributes of the configuration item.
 * </p>
 */
@XmlRootElement (name = "configuration-definition")
@XmlAccessorType (XmlAccessType.FIELD)
public class ConfigurationDefinition implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    private String defaultValue;

    private String description;
    
    private String type;
    /**
    * Type of the configuration group.
    */
    private String configGroupType;
    /**
    * Name of the configuration group.
    */
    private String configGroup;
    /**
    * Display format of the configuration group.
    */
    private String configGroupFormat;
    /**
    * Whether configuration items may be added to the configuration group.
    */
    private String configGroupAllowExpansion;
    // The flag-like fields below (readonly, live, usage, autoFill, weakReference) are kept as
    // strings; this class neither parses nor checks them.
    private String scope;
    private String classification;
    private String classdesc;
    private String valueExtend;
    private String readonly;
    private String live;
    private String usage;
    private String autoFill;

    // Also decides whether toString masks the value.
    private String vType;
    private String vConf;
    private String vEvent;
    private String weakReference;

    // @JsonIgnore keeps checker out of JSON only. With field access, JAXB still writes it to XML.
    @JsonIgnore
    private String checker;

    public String getConfigGroup() {
        return configGroup;
    }
    
    public void setConfigGroup(String configGroup) {
        this.configGroup = configGroup;
    }
    
    public String getConfigGroupFormat() {
        return configGroupFormat;
    }
    
    public void setConfigGroupFormat(String configGroupFormat) {
        this.configGroupFormat = configGroupFormat;
    }
    
    /**
     * getName
     *
     * @return the name of the configuration
     * @see String
     */
    public String getName() {
        return name;
    }
    
    /**
     * setName
     *
     * @param name the name of the configuration
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * getValue
     *
     * @return the value of the configuration
     * @see String
     */
    public String getValue() {
        return value;
    }
    
    /**
     * setValue
     *
     * @param value the value of the configuration
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * getDescription
     *
     * @return the description of the configuration
     * @see String
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * setDescription
     *
     * @param description the description of the configuration
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * getDefaultValue
     *
     * @return the default value of the configuration
     * @see String
     */
    public String getDefaultValue() {
        return defaultValue;
    }
    
    /**
     * setDefaultValue
     *
     * @param defaultValue the default value of the configuration
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    public String getConfigGroupType() {
        return configGroupType;
    }
    
    public void setConfigGroupType(String configGroupType) {
        this.configGroupType = configGroupType;
    }
    
    /**
     * toString
     *
     * @return the string of the configuration
     */
    @Override
    public String toString() {
        // Only name, value and group are printed. The value is replaced by "***" when vType is one
        // of Constants.SENSITIVE_CONFIG_ITEM_VALUE_TYPES, so a sensitive value does not reach the
        // log. Any new field that can carry a sensitive value needs the same masking before it is
        // added here.
        StringBuffer buff = new StringBuffer("[name=");
        buff.append(name);
        // sensitive-value type should not be shown on log
        if (Constants.SENSITIVE_CONFIG_ITEM_VALUE_TYPES.contains(vType)){
            buff.append(", value=")
                    .append("***");
        } else {
            buff.append(", value=")
                    .append(value);
        }
        buff.append(", group=").append(this.configGroup);
        buff.append("]");
        String logString = buff.toString();
        return StringHelper.replaceBlank(logString);
    }
    
    public String getScope() {
        return scope;
    }
    
    public void setScope(String scope) {
        this.scope = scope;
    }
    
    public String getClassification() {
        return classification;
    }
    
    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getvType() {
        return vType;
    }

    public void setvType(String vType) {
        this.vType = vType;
    }

    public String getvConf() {
        return vConf;
    }

    public void setvConf(String vConf) {
        this.vConf = vConf;
    }

    public String getvEvent() {
        return vEvent;
    }

    public void setvEvent(String vEvent) {
        this.vEvent = vEvent;
    }

    public String getValueExtend() {
        return valueExtend;
    }

    public void setValueExtend(String valueExtend) {
        this.valueExtend = valueExtend;
    }

    public String getReadonly() {
        return readonly;
    }

    public void setReadonly(String readonly) {
        this.readonly = readonly;
    }

    public String getWeakReference() {
        return weakReference;
    }

    public void setWeakReference(String weakReference) {
        this.weakReference = weakReference;
    }

    // A shallow copy. That is enough here because every field is an immutable String, so the clone
    // and the original share no mutable state.
    @Override
    public ConfigurationDefinition clone() throws CloneNotSupportedException {
        return (ConfigurationDefinition)super.clone();
    }

    public String getConfigGroupAllowExpansion() {
        return configGroupAllowExpansion;
    }

    public void setConfigGroupAllowExpansion(String configGroupAllowExpansion) {
        this.configGroupAllowExpansion = configGroupAllowExpansion;
    }


    public String getLive() {
        return live;
    }


    public void setLive(String live) {
        this.live = live;
    }


    public String getUsage() {
        return usage;
    }


    public void setUsage(String usage) {
        this.usage = usage;
    }


    public String getAutoFill() {
        return autoFill;
    }


    public void setAutoFill(String autoFill) {
        this.autoFill = autoFill;
    }


    public String getClassdesc() {
        return classdesc;
    }


    public void setClassdesc(String classdesc) {
        this.classdesc = classdesc;
    }


    public String getChecker() {
        return checker;
    }


    public void setChecker(String checker) {
        this.checker = checker;
    }

    // Copies every property that has a matching name in the V1 model onto this instance,
    // overwriting current values, and returns this so list conversions can add the result
    // directly. V1 properties with no matching setter here are dropped.
    public ConfigurationDefinition convertModel (ConfigurationDefinitionV1 configurationDefinitionV1)
            throws IllegalAccessException, InvocationTargetException {
        BeanUtils.copyProperties(configurationDefinitionV1, this);
        return this;
    }

}
