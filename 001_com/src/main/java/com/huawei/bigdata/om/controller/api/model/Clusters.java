/*
 * XML-bound wrapper under root element "clusters" that holds its Cluster objects as repeated
 * "cluster" elements; required=true marks the element as required in a generated schema.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cluster" })
@XmlRootElement(name = "clusters")
public class Clusters {
	@XmlElement(required = true)
	protected List<Cluster> cluster;

	// Creates and stores an empty list on first access, so the returned list is live and items
	// added to it stay in this object.
	public List<Cluster> getCluster() {
		if (cluster == null) {
			cluster = new ArrayList<Cluster>();
		}
		return this.cluster;
	}

	public void setCluster(List<Cluster> cluster) {
		this.cluster = cluster;
	}
}
