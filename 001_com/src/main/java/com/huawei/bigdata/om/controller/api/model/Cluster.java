/*
 * XML-bound description of one cluster, read and written as the "cluster" element through field
 * access. It holds identity, stack and upgrade details, user credentials, nodes, topology, a
 * configuration summary and operational state. Apart from toString, the class has only accessors,
 * and getNodeInfos returns an empty list when no nodes are set. Clusters wraps a list of these.
 */
package com.huawei.bigdata.om.controller.api.model;

import com.huawei.bigdata.om.common.utils.StringHelper;
import com.huawei.bigdata.om.controller.api.model.config.ConfigurationsSummary;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cluster")
@XmlAccessorType(XmlAccessType.FIELD)
public class Cluster {
	private String stack;
	private int id;
	private String name;
	private String description;
	private String version;
    private boolean forced;
    private String userName;
    /**
     * passwords is mapped like any other field, so it appears in marshalled XML; toString leaves
     * it out.
     */
    private String passwords;
    private String curStackUpgradeTime;
    private String preStack;
    private String preStackInstallTime;
    private String ObservationDesc;
    private String stackModel;
    private boolean startAfterInstall;
    private String upgradeModel;
	/**
	 * The node list is carried as repeated "nodes" elements.
	 */
	@XmlElement(name = "nodes")
	private List<Node> nodeInfos;
	private ClusterTopology topology;
	private ConfigurationsSummary configurations;

	/**
	 * Operational state is carried under the element "entityState", not under the field name.
	 */
	@XmlElement(name = "entityState")
	private EntityState operationalStatus;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Node> getNodeInfos() {
		// When the list is null, a new empty list is returned but not stored, so items added to it
		// are lost; use setNodeInfos to keep changes.
		if (nodeInfos == null) {
			return new ArrayList<Node>();
		}
		return nodeInfos;
	}

	public void setNodeInfos(List<Node> list) {
		this.nodeInfos = list;
	}

	public ClusterTopology getTopology() {
		return topology;
	}

	public void setTopology(ClusterTopology topology) {
		this.topology = topology;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public ConfigurationsSummary getConfigurations() {
		return configurations;
	}

	public void setConfigurations(ConfigurationsSummary configurations) {
		this.configurations = configurations;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPasswords() {
        return passwords;
    }

    public void setPasswords(String passwords) {
        this.passwords = passwords;
    }

    @Override
	public String toString() {
		// Prints id, name, description, version, stack, node list, topology and observation
		// description, one per line with the platform line separator. Version and stack pass
		// through StringHelper.replaceBlank first. nodeInfos is read directly, so an unset list
		// prints as "null".
		String newline = System.getProperty("line.separator");
		return getId() + newline + getName() + newline + getDescription()
				+ newline + StringHelper.replaceBlank(getVersion()) + newline
				+ StringHelper.replaceBlank(getStack()) + newline + nodeInfos
				+ newline + topology+newline+ObservationDesc;
	}

	public EntityState getOperationalStatus() {
		return operationalStatus;
	}

	public void setOperationalStatus(EntityState operationalStatus) {
		this.operationalStatus = operationalStatus;
	}
	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean isForced) {
		this.forced = isForced;
	}
	
	public String getCurStackUpgradeTime() {
		return curStackUpgradeTime;
	}

	public void setCurStackUpgradeTime(String curStackUpgradeTime) {
		this.curStackUpgradeTime = curStackUpgradeTime;
	}
	
	public String getPreStack() {
		return preStack;
	}

	public void setPreStack(String preStack) {
		this.preStack = preStack;
	}
	
	public String getPreStackInstallTime() {
		return preStackInstallTime;
	}

	public void setPreStackInstallTime(String preStackInstallTime) {
		this.preStackInstallTime = preStackInstallTime;
	}
	public String getObservationDesc() {
		return ObservationDesc;
	}
	
	public void setObservationDesc(String observationDesc) {
		this.ObservationDesc = observationDesc;
	}


    public String getStackModel() {
        return stackModel;
    }

    public void setStackModel(String stackModel) {
        this.stackModel = stackModel;
    }

    /**
     * Named get instead of is; XML binding is unaffected because it goes through the field.
     */
    public boolean getStartAfterInstall() {
        return startAfterInstall;
    }

    public void setStartAfterInstall(boolean startAfterInstall) {
        this.startAfterInstall = startAfterInstall;
    }

    public String getUpgradeModel() {
        return upgradeModel;
    }

    public void setUpgradeModel(String upgradeModel) {
        this.upgradeModel = upgradeModel;
    }
}
