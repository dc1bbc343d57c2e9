/*
 * JAXB-mapped result of a backup step, with progress, return code, error text and current
 * operation, each written as an element of the same name through field access.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "BackupRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupRsp {

    /**
     * Zero numbers and empty strings mean a new response writes every element even when no setter
     * has been called, because none of the fields is null.
     */
    @XmlElement(name = "progress")
    private long progress = 0;
    @XmlElement(name = "ret")
    private long ret = 0;
    @XmlElement(name = "errStr")
    private String errStr = StringUtils.EMPTY;
    @XmlElement(name = "curOperation")
    private String curOperation = StringUtils.EMPTY;
    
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
    
    public long getProgress() {
        return progress;
    }
    
    public void setProgress(long progress) {
        this.progress = progress;
    }
    
    public String getCurOperation() {
        return curOperation;
    }
    
    public void setCurOperation(String curOperation) {
        this.curOperation = curOperation;
    }
}
