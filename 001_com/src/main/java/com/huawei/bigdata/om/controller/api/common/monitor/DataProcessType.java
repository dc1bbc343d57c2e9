/*
 * Names five data-processing operations as constants, with no attached fields or behavior.
 */
package com.huawei.bigdata.om.controller.api.common.monitor;

public enum DataProcessType
{
    ADD, SUBTRACT, MULTIPLICATE, DEVISION ,MULTI_ADD;
}
