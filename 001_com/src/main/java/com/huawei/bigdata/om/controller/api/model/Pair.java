/*
 * A pair of a role's instances, such as the NameNodes of one name service.
 */
package com.huawei.bigdata.om.controller.api.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Pair implements Serializable {
    private static final long serialVersionUID = 1L;
}
