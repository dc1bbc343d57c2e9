/*
 * Execution detail of one backup configuration within a backup record.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigExecuteInfo {
}
