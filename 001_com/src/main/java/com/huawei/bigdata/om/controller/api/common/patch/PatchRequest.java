/*
 * Carries a patch install request that JAXB binds to a patchInstallRequest XML root element. It
 * holds the package name, the credentials, whether to start services after patching and whether
 * the request is a retry.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "patchInstallRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchRequest {
    /**
     * With field access, JAXB reads and writes these fields directly, so the element names come
     * from these annotations and binding does not depend on the getters and setters.
     */
    @XmlElement(name = "patchPackageName")
    private String patchPackageName;
    
    @XmlElement(name = "userName")
    private String userName;
    
    @XmlElement(name = "password")
    private String password;
    
    /**
     * Both boolean flags default to false when their element is absent from the XML.
     */
    @XmlElement(name = "startAfterPatch")
    private boolean startAfterPatch;
    
    @XmlElement(name = "isRetry")
    private boolean isRetry;

    public String getPassword() {
        return password;
    }

    public String getPatchPackageName() {
        return patchPackageName;
    }

    public boolean getStartAfterPatch() {
        return startAfterPatch;
    }

    public boolean getIsRetry() {
        return isRetry;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPatchPackageName(String patchPackageName) {
        this.patchPackageName = patchPackageName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setStartAfterPatch(boolean startAfterPatch) {
        this.startAfterPatch = startAfterPatch;
    }

    public void setIsRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }
}
