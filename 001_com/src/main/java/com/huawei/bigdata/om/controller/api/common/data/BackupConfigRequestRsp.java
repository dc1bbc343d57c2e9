/*
 * JAXB-mapped response for backup configuration, holding path, maximum file count, time, progress,
 * return code, error text and current operation. Only plain getters and setters, no logic.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "BackupConfigRequestRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupConfigRequestRsp {

    @XmlElement(name = "backupPath")
    private String backupPath;
    @XmlElement(name = "maxFileNum")
    private long maxFileNum;
    @XmlElement(name = "backupTime")
    private String backupTime;
    @XmlElement(name = "progress")
    private long progress;
    @XmlElement(name = "ret")
    private long ret;
    /**
     * These start as empty strings, so an unset value is written as an empty element; backupPath
     * and backupTime start null, and JAXB leaves null elements out.
     */
    @XmlElement(name = "errStr")
    private String errStr = StringUtils.EMPTY;
    @XmlElement(name = "curOperation")
    private String curOperation = StringUtils.EMPTY;
    
    public String getBackupPath() {
        return backupPath;
    }
    
    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
    
    public long getMaxFileNum() {
        return maxFileNum;
    }
    
    public void setMaxFileNum(long maxFileNum) {
        this.maxFileNum = maxFileNum;
    }
    
    public String getBackupTime() {
        return backupTime;
    }
    
    public void setBackupTime(String backupTime) {
        this.backupTime = backupTime;
    }
    
    public long getProgress() {
        return progress;
    }
    
    public void setProgress(long progress) {
        this.progress = progress;
    }
    
    public long getRet() {
        return ret;
    }
    
    public void setRet(long ret) {
        this.ret = ret;
    }
    
    public String getErrStr() {
        return errStr;
    }
    
    public void setErrStr(String errStr) {
        this.errStr = errStr;
    }
    
    public String getCurOperation() {
        return curOperation;
    }
    
    public void setCurOperation(String curOperation) {
        this.curOperation = curOperation;
    }
    
}
