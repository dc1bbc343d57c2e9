/*
 * Holds the outcome of a batch threshold change as JAXB data marshalled straight from its fields:
 * an overall boolean, separate counts of succeeded and failed items, and a list of failed items
 * wrapped in a monitorThresholdModifyItems element. Nothing here derives the counts from the list,
 * so callers must set each field so they agree.
 */
package com.huawei.bigdata.om.controller.api.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "monitorThresholdModifyResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorThresholdModifyResult {
    @XmlElement(name = "result")
    private boolean result = false;
    @XmlElement(name = "successItemNum")
    private long successItemNum = 0;
    @XmlElement(name = "failItemNum")
    private long failItemNum = 0;
    /**
     * Starts null and is never created lazily, so getFailItemList returns null until a list is
     * set.
     */
    @XmlElementWrapper(name = "monitorThresholdModifyItems")
    @XmlElement(name = "monitorThresholdModifyItem")
    private ArrayList<MonitorThresholdModifyItem> failItemList;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public long getSuccessItemNum() {
        return successItemNum;
    }

    public void setSuccessItemNum(long successItemNum) {
        this.successItemNum = successItemNum;
    }

    public long getFailItemNum() {
        return failItemNum;
    }

    public void setFailItemNum(long failItemNum) {
        this.failItemNum = failItemNum;
    }

    public ArrayList<MonitorThresholdModifyItem> getFailItemList() {
        return failItemList;
    }

    public void setFailItemList(ArrayList<MonitorThresholdModifyItem> failItemList) {
        this.failItemList = failItemList;
    }
}
