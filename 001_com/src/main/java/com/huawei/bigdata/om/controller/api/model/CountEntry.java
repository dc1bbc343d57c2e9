/*
 * One entry of a role's health or operation summary.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CountEntry implements Serializable {
    private static final long serialVersionUID = 1L;
}
