/*
 * Operational state of a cluster, role, instance or node; the values the REST API documents.
 */
package com.huawei.bigdata.om.controller.api.model;

public enum EntityState {
    STARTED, STOPPED, START_FAILED, STOP_FAILED, DECOMMISSIONING, DECOMMISSIONED, RECOMMISSIONING, UNKNOWN, NA
}
