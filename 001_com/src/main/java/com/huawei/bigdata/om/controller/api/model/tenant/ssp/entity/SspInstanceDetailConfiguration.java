/*
 * Detail configuration of one instance under an SspServiceDetailConfiguration.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

public class SspInstanceDetailConfiguration {
}
