/*
 * Lifecycle states of a patch package, stored as the entityState of PatchPackage and marshalled by
 * JAXB as the constant names.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "packageStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public enum PackageStatus {
    INSTALLED, INSTALLING, INSTALL_FAILED, UNINSTALL_FAILED, UNINSTALLING, UNAVILABLE, INSTALLED_WITH_SKIP;
}
