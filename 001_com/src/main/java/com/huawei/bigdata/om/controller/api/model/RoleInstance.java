/*
 * Models one instance of a role on a node for XML binding and Java serialization. It carries the
 * instance's identity, its owning role and service, its action, and its operational, health, HA
 * and configuration states. Fields are bound directly by field access, including the protected
 * supportDecom flag, and four of them use explicit element names. Getters and setters pass
 * references through unchanged, and toString reports only the name and node.
 */
package com.huawei.bigdata.om.controller.api.model;

import com.huawei.bigdata.om.controller.api.common.conf.ConfigurationStatus;
import com.huawei.bigdata.om.controller.api.common.process.ProcessHAState;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO for role instance structures.
 * 
 */
@XmlRootElement(name = "roleInstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInstance implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String codename;
    /**
     * node and action have no default and stay null until set, while the status fields below each
     * start with a non-null default.
     */
    private Node node;
    private Action action;
    /**
     * id is a separate string from name, and nothing here derives one from the other.
     */
    private String id;
    /**
     * This field appears as entityState in XML and starts as UNKNOWN, the same default Role uses
     * for that element.
     */
    @XmlElement(name = "entityState")
    private EntityState operationalStatus = EntityState.UNKNOWN;
    /**
     * healthStatus also starts as UNKNOWN, so a new instance reports no null health unless a
     * caller sets null.
     */
    @XmlElement(name = "healthStatus")
    private EntityHealthState healthStatus = EntityHealthState.UNKNOWN;
    /**
     * haStatus starts as NONE rather than null.
     */
    @XmlElement(name = "haStatus")
    private ProcessHAState haStatus = ProcessHAState.NONE;
    /**
     * Each instance gets its own ConfigurationStatus object instead of sharing one.
     */
    @XmlElement(name = "configurationStatus")
    private ConfigurationStatus configStatus = new ConfigurationStatus();
    private String roleName;
    private String serviceName;
    private String webUIAddress;
    /**
     * isServiceRole defaults to true; under field access its XML element is named isServiceRole,
     * while the bean accessors are isServiceRole and setServiceRole.
     */
    private boolean isServiceRole = true;
    /**
     * clusterId stays -1 until setClusterId is called, so a value of -1 means it was never set or
     * was set to -1.
     */
    private int clusterId = -1;
    private String pairName;

    /**
     * Whether decommission is supported; false by default.
     */
    protected boolean supportDecom = false;

    /**
     * The no-argument constructor lets JAXB and callers create an empty instance and fill it
     * through setters; every default comes from the field initializers.
     */
    public RoleInstance() {
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the node
     */
    public Node getNode() {
        return node;
    }

    /**
     * @param node the node to set
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * @return the action
     */
    public Action getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public String toString() {
        // Only the name and node appear, and node prints through Node's own toString.
        return "RoleInstance [name=" + name + ", node=" + node + "]";
    }

    /**
     * @return the operationalStatus
     */
    public EntityState getOperationalStatus() {
        return operationalStatus;
    }

    /**
     * @param operationalStatus the operationalStatus to set
     */
    public void setOperationalStatus(EntityState operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getCodename() {
        return codename;
    }

    public void setCodename(String codename) {
        this.codename = codename;
    }

    /**
     * @return the serialversionuid
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * @return the healthStatus
     */
    public EntityHealthState getHealthStatus() {
        return healthStatus;
    }

    /**
     * @param healthStatus the healthStatus to set
     */
    public void setHealthStatus(EntityHealthState healthStatus) {
        this.healthStatus = healthStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the roleName
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * @param roleName the roleName to set
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * @return the haStatus
     */
    public ProcessHAState getHaStatus() {
        return haStatus;
    }

    /**
     * @param haStatus the haStatus to set
     */
    public void setHaStatus(ProcessHAState haStatus) {
        this.haStatus = haStatus;
    }

    /**
     * @return the webUIAddress
     */
    public String getWebUIAddress() {
        return webUIAddress;
    }

    /**
     * @param webUIAddress the webUIAddress to set
     */
    public void setWebUIAddress(String webUIAddress) {
        this.webUIAddress = webUIAddress;
    }

    public ConfigurationStatus getConfigStatus() {
        return this.configStatus;
    }

    public void setConfigStatus(ConfigurationStatus configStatus) {
        this.configStatus = configStatus;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param servicename the serviceName to set
     */
    public void setServiceName(String servicename) {
        this.serviceName = servicename;
    }

    /**
     * @return the isServiceRole
     */
    public boolean isServiceRole() {
        return isServiceRole;
    }

    /**
     * @param isServiceRole the isServiceRole to set
     */
    public void setServiceRole(boolean isServiceRole) {
        this.isServiceRole = isServiceRole;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * @return the pairName
     */
    public String getPairName() {
        return pairName;
    }

    /**
     * @param pairName the pairName to set
     */
    public void setPairName(String pairName) {
        this.pairName = pairName;
    }

    /**
     * supportDecom is protected, so subclasses can read or change it directly without this setter.
     */
    public boolean isSupportDecom() {
        return this.supportDecom;
    }

    public void setSupportDecom(boolean supportDecom) {
        this.supportDecom = supportDecom;
    }
}
