/*
 * Health state of a process, sent in ProcessHealthStatus.
 */
package com.huawei.bigdata.om.controller.api.common.process;

public enum ProcessHealthState {
    GOOD, BAD, UNKNOWN
}
