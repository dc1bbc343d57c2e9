/*
 * Models a cluster role for XML binding and Java serialization: its identity, the nodes it runs
 * on, its actions and dependencies, instance limits, status summaries and deployment flags. Every
 * field is bound by field access, and the two annotated fields appear under the element names
 * entityState and configurationStatus rather than their Java names. Setters store the given
 * reference and getters return it, so lists are shared with callers rather than copied.
 * getNodeName is the only method that computes anything, deriving host names from nodes.
 */
package com.huawei.bigdata.om.controller.api.model;

import com.huawei.bigdata.om.controller.api.common.conf.ConfigurationStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO for Role structures.
 * 
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class Role implements Serializable {

    /**
     * A serialVersionUID fixed at 1 keeps serialized forms compatible while it stays unchanged;
     * changing it makes streams written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String description;
    private Deployment deployment;
    private String codename;
    /**
     * nodes, actions and dependencies have no initializer and stay null until set or unmarshalled,
     * unlike the summary and pair lists below, which start empty.
     */
    private List<Node> nodes;
    private List<Action> actions;
    /**
     * dependencies is declared as ArrayList rather than List, so its setter accepts only ArrayList
     * instances.
     */
    private ArrayList<String> dependencies;
    private int minInstances;
    private int maxInstances;
    private int instanceMinimality;
    private int instanceCount;
    /**
     * The health and operation summaries start as empty lists, so callers can add entries without
     * a null check; a setter call replaces the list instance.
     */
    private List<CountEntry> healthSummary = new ArrayList<>();
    private List<CountEntry> operationSummary = new ArrayList<>();
    /**
     * The XmlElement name makes this field appear as entityState in XML; it stays UNKNOWN until a
     * status is set.
     */
    @XmlElement(name = "entityState")
    private EntityState operationalStatus = EntityState.UNKNOWN;

    /**
     * Each Role gets its own fresh ConfigurationStatus, so instances do not share one status
     * object.
     */
    @XmlElement(name = "configurationStatus")
    private ConfigurationStatus configStatus = new ConfigurationStatus();

    private String supportHA;

    private String linkGroup;

    private String mutexResource;

    /**
     * deployAll defaults to false, and step and stepMin default to 0 because they have no
     * initializer.
     */
    private boolean deployAll = false;
    private int step;
    private int stepMin;

    private List<Pair> pairs = new ArrayList<>();

    public Role() {
    }

    /**
     * @return the mutexResource
     */
    public String getMutexResource() {
        return mutexResource;
    }

    /**
     * @param mutexResource the mutexResource to set
     */
    public void setMutexResource(String mutexResource) {
        this.mutexResource = mutexResource;
    }

    /**
     * @return the linkGroup
     */
    public String getLinkGroup() {
        return linkGroup;
    }

    /**
     * @param linkGroup the linkGroup to set
     */
    public void setLinkGroup(String linkGroup) {
        this.linkGroup = linkGroup;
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
     * @return the nodes
     */
    public List<Node> getNodes() {
        return nodes;
    }

    /**
     * @param nodes the nodes to set
     */
    public void setNodes(List<Node> nodes) {
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getNodes and getNodeName.
        this.nodes = nodes;
    }

    /**
     * @return the dependencies
     */
    public ArrayList<String> getDependencies() {
        return dependencies;
    }

    /**
     * @param dependencies the dependencies to set
     */
    public void setDependencies(ArrayList<String> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * @return the actions
     */
    public List<Action> getActions() {
        return actions;
    }

    /**
     * @param actions the actions to set
     */
    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    @Override
    public String toString() {
        // Only name, nodes and dependencies appear in the text, and nodes print through each
        // Node's own toString.
        return "Role [name=" + name + ", nodes=" + nodes + ", dependencies=" + dependencies + "]";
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

    public ConfigurationStatus getConfigStatus() {
        return this.configStatus;
    }

    public void setConfigStatus(ConfigurationStatus configStatus) {
        this.configStatus = configStatus;
    }

    /**
     * @return the minInstances
     */
    public int getMinInstances() {
        return minInstances;
    }

    /**
     * @param minInstances the minInstances to set
     */
    public void setMinInstances(int minInstances) {
        this.minInstances = minInstances;
    }

    /**
     * @return the maxInstances
     */
    public int getMaxInstances() {
        return maxInstances;
    }

    /**
     * @param maxInstances the maxInstances to set
     */
    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    public String getCodename() {
        return codename;
    }

    public void setCodename(String codename) {
        this.codename = codename;
    }

    /**
     * @return the instanceMinimality
     */
    public int getInstanceMinimality() {
        return instanceMinimality;
    }

    /**
     * @param instanceMinimality the instanceMinimality to set
     */
    public void setInstanceMinimality(int instanceMinimality) {
        this.instanceMinimality = instanceMinimality;
    }

    /**
     * @return the instanceCount
     */
    public int getInstanceCount() {
        return instanceCount;
    }

    /**
     * @param instanceCount the instanceCount to set
     */
    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    /**
     * @return the serialversionuid
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getSupportHA() {
        return supportHA;
    }

    public void setSupportHA(String supportHA) {
        this.supportHA = supportHA;
    }

    public List<CountEntry> getHealthSummary() {
        return healthSummary;
    }

    public void setHealthSummary(List<CountEntry> healthSummary) {
        this.healthSummary = healthSummary;
    }

    public List<CountEntry> getOperationSummary() {
        return operationSummary;
    }

    public void setOperationSummary(List<CountEntry> operationSummary) {
        this.operationSummary = operationSummary;
    }

    /**
     * Returns the host name of each node in list order, keeping duplicates; a null or empty nodes
     * list yields null rather than an empty list, so callers must check for null. For example,
     * nodes on hosts a and b give [a, b].
     */
    public List<String> getNodeName() {
        // Both the null and the empty case return null, so a caller cannot tell them apart from
        // the result.
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }

        // A new list is built on each call, so changes to it do not affect nodes.
        List<String> nodeName = new ArrayList<>();

        for (Node node : nodes) {
            nodeName.add(node.getHostName());
        }

        return nodeName;
    }

    /**
     * get deployAll when deploy.
     *
     * @return the deployAll
     */
    public boolean isDeployAll() {
        return deployAll;
    }

    /**
     * set deployAll when deploy all.
     *
     * @param deployAll the deployAll to set
     */
    public void setDeployAll(boolean deployAll) {
        this.deployAll = deployAll;
    }

    /**
     * @return the deployment
     */
    public Deployment getDeployment() {
        return deployment;
    }

    /**
     * @param deployment the deployment to set
     */
    public void setDeployment(Deployment deployment) {
        this.deployment = deployment;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStepMin() {
        return stepMin;
    }

    public void setStepMin(int stepMin) {
        this.stepMin = stepMin;
    }

    public List<Pair> getPairs() {
        return pairs;
    }

    /**
     * The list is stored as given; passing null replaces the empty default, after which getPairs
     * returns null.
     */
    public void setPairs(List<Pair> pairs) {
        this.pairs = pairs;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
