/*
 * SSP configuration content of a TenantSspQueryResult.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SspConfigSummary implements Serializable {
    /**
     * The fixed serialVersionUID keeps the serialized form from depending on a computed class
     * hash.
     */
    private static final long serialVersionUID = 1L;
}
