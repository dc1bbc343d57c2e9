/*
 * Topology of a cluster.
 */
package com.huawei.bigdata.om.controller.api.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * JAXB binds fields, not getters; none are declared, so it marshals empty.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClusterTopology {
}
