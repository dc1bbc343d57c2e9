/*
 * Fixed set of health states a node can be reported in.
 */
package com.huawei.bigdata.om.controller.api.common.node;

public enum NodeStatus {
	GOOD ,BAD ,UNKNOWN ,NA;
}
