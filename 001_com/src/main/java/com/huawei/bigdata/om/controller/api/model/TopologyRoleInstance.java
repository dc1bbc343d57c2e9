/*
 * A role instance placed on a TopologyNode in the deployment view.
 */
package com.huawei.bigdata.om.controller.api.model;

public class TopologyRoleInstance {
}
