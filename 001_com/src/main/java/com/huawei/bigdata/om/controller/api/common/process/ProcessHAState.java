/*
 * Active/standby state of a process; NONE for processes without HA.
 */
package com.huawei.bigdata.om.controller.api.common.process;

public enum ProcessHAState {
    ACTIVE, STANDBY, UNKNOWN, NONE
}
