/*
 * A monitor threshold item that could not be modified, listed in MonitorThresholdModifyResult.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorThresholdModifyItem {
}
