/*
 * Error message of a command profile, bound to XML as its errorMessage element.
 */
package com.huawei.bigdata.om.controller.api.common.exceptions;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class LocalizableMessage implements Serializable {
    private static final long serialVersionUID = 1L;
}
