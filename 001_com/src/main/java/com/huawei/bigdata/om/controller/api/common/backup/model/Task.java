/*
 * Base of backup and recovery tasks: the cluster and name of the task, when it was created and the
 * record of its current run. Subclasses say how a task is executed, started and stopped.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Task {
    public static enum TASK_STATUS {
        READY, SUCCESS, SUCCESS_WITH_FLAW, FAILURE, FATAL_ERROR
    }

    private long createTime;

    private String clusterName;

    private String taskName;

    private Record currentRecord;

    public Task() {
        this.createTime = System.currentTimeMillis();
    }

    public abstract void execute();

    public abstract void start();

    public abstract void stop();

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Record getCurrentRecord() {
        return currentRecord;
    }

    /**
     * The record's parent becomes this task.
     */
    public void setCurrentRecord(Record currentRecord) {
        this.currentRecord = currentRecord;
        if (currentRecord != null) {
            currentRecord.setParent(this);
        }
    }
}
