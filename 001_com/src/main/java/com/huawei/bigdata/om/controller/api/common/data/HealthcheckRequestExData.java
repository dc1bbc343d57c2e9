/*
 * Carries the logged-in user's name and a super-user flag as XML through JAXB field access.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HealthcheckRequestExData")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthcheckRequestExData
{
    private String curLoginUserName;

    private boolean isSuperUser;

    public String getCurLoginUserName() {
        return curLoginUserName;
    }

    public void setCurLoginUserName(String curLoginUserName) {
        this.curLoginUserName = curLoginUserName;
    }

    /**
     * The accessor pair is named for "superUser", but with FIELD access the XML element takes the
     * field name isSuperUser.
     */
    public boolean getSuperUser() {
        return isSuperUser;
    }

    public void setSuperUser(boolean isSuperUser) {
        this.isSuperUser = isSuperUser;
    }

}
