/*
 * Pairs a regular expression string with the parent directory it applies to, for JAXB field-based
 * binding. Both values are stored as given; nothing here compiles or checks the pattern.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "regexpData")
@XmlAccessorType(XmlAccessType.FIELD)
public class RegexpData {
    private String regexp;
    private String parentDir;

    public RegexpData() {}

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }
}
