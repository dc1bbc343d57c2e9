/*
 * JAXB-bound description of a patch package: its name, install state, install time and the name of
 * the package before it. The no-argument constructor yields empty names, status UNAVILABLE and a
 * time of zero.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "patchpackage")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchPackage {

    @XmlElement(name = "packageName")
    private String packageName = "";

    /**
     * Marshalled under the element name entityState, not status.
     */
    @XmlElement(name = "entityState")
    private PackageStatus status = PackageStatus.UNAVILABLE;

    /**
     * Zero means no install time was set.
     */
    @XmlElement(name = "installedTime")
    private long installedTime = 0;

    private String prePackageName = "";

    public PatchPackage() {

    }

    /**
     * Leaves installedTime at zero.
     */
    public PatchPackage(String packageName, String prePackageName, PackageStatus status) {
        this.packageName = packageName;
        this.prePackageName = prePackageName;
        this.status = status;
    }

    public PatchPackage(String packageName, PackageStatus status, long installedTime, String prePackageName) {
        this.packageName = packageName;
        this.status = status;
        this.installedTime = installedTime;
        this.prePackageName = prePackageName;
    }

    public long getInstalledTime() {
        return installedTime;
    }

    public void setInstalledTime(long installedTime) {
        this.installedTime = installedTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public PackageStatus getStatus() {
        return status;
    }

    public void setStatus(PackageStatus status) {
        this.status = status;
    }

    public String getPrePackageName() {
        return prePackageName;
    }

    public void setPrePackageName(String prePackageName) {
        this.prePackageName = prePackageName;
    }

}
