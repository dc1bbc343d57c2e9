/*
 * A metric that a PMAdaptor offers for a service or role.
 */
package com.huawei.bigdata.om.controller.api.common.monitor.bean;

public class Metric {
}
