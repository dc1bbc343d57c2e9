/*
 * SSP allocation content of a TenantSspGenerateResult.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With field access and no fields declared, JAXB marshals an instance as an element with no
 * children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SspAllocationConfigSummary implements Serializable {
    private static final long serialVersionUID = 1L;
}
