/*
 * Final state of an operation.
 */
package com.huawei.bigdata.om.controller.api.common.data;

public enum State {
    COMPLETE, FAILED
}
