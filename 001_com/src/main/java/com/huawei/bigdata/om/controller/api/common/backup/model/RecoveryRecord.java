/*
 * A Record kind kept for recovery runs that adds modifyShowTime. For a finished status (failure,
 * fatal error, success or success with flaw), that method passes the end time back through its
 * setter, then does the same for the queue and start times.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "recoveryRecord")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryRecord extends Record {
    public RecoveryRecord() {
        super();
    }

    public void modifyShowTime() {
        if (EnumSet.of(Task.TASK_STATUS.FAILURE, Task.TASK_STATUS.FATAL_ERROR, Task.TASK_STATUS.SUCCESS,
                Task.TASK_STATUS.SUCCESS_WITH_FLAW).contains(this.getTaskStatus())) {
            setEndTime(this.getEndTime());
        }
        setQueueTime(this.getQueueTime());
        setStartTime(this.getStartTime());
    }
}
