/*
 * Health state of a role instance or node; the values the REST API documents.
 */
package com.huawei.bigdata.om.controller.api.model;

public enum EntityHealthState {
    GOOD, BAD, UNKNOWN, CONCERNING, NA
}
