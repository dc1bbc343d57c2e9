/*
 * JAXB root that wraps a list of BackupFile entries, written as one backupFiles element holding a
 * backupFile element per entry.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BackupFileList")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupFileList {

    /**
     * Null until set, and JAXB writes no backupFiles wrapper for a null list.
     */
    @XmlElementWrapper(name = "backupFiles")
    @XmlElement(name = "backupFile")
    ArrayList<BackupFile> backupFileList;
    
    public ArrayList<BackupFile> getBackupFileList() {
        return backupFileList;
    }
    
    public void setBackupFileList(ArrayList<BackupFile> backupFileList) {
        this.backupFileList = backupFileList;
    }
    
}
