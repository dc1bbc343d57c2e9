/*
 * JAXB-bound request naming one patch package to delete, carried in a single patchPackageName
 * element under a PatchPackageDeleteRequest root.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PatchPackageDeleteRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchPackageDeleteRequest {

    @XmlElement(name = "patchPackageName")
    private String patchPackageName;

    public String getPatchPackageName() {
        return patchPackageName;
    }

    public void setPatchPackageName(String patchPackageName) {
        this.patchPackageName = patchPackageName;
    }

}
