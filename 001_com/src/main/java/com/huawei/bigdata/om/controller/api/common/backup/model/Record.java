/*
 * Run history for one task execution: timestamps, a progress value, a status and a growing detail
 * log held in a RecordDetail. The status accessors and createProgressContent are synchronized on
 * the record, so a reader of the progress line sees a status set under the same lock.
 * createProgressFileName and createProgressContent turn the record into a file name and a
 * "#"-joined progress line.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "record")
@XmlAccessorType(XmlAccessType.FIELD)
public class Record {
    private String taskName;
    private long queueTime;
    private long startTime;
    private long endTime;
    private float progress;
    @XmlTransient
    @JsonIgnore
    private Task parent;
    /**
     * New records start READY until a caller sets another status.
     */
    private Task.TASK_STATUS taskStatus = Task.TASK_STATUS.READY;
    private RecordDetail detail = new RecordDetail();
    @JsonIgnore
    private Map<String, Task.TASK_STATUS> configFinalStatus = new ConcurrentHashMap<String, Task.TASK_STATUS>();


    public String getTaskName() {
        return taskName;
    }

    public Task getParent() {
        return parent;
    }

    public void setParent(Task parent) {
        this.parent = parent;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public long getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(long queueTime) {
        this.queueTime = queueTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public synchronized Task.TASK_STATUS getTaskStatus() {
        return taskStatus;
    }

    public synchronized void setTaskStatus(Task.TASK_STATUS taskStatus) {
        this.taskStatus = taskStatus;
    }

    public RecordDetail getDetail() {
        return detail;
    }

    public void setDetail(RecordDetail detail) {
        this.detail = detail;
    }

    public void appendDetail(String detail) {
        this.detail.appendDetail(detail);
    }

    public void appendCategoryName(String cataName) {
        this.detail.appendLevel1(cataName);
    }

    public void appendInfo(String detail) {
        this.detail.appendInfo(detail);
    }

    public void appendError(String detail) {
        this.detail.appendError(detail);
    }

    public void appendWarn(String detail) {
        this.detail.appendWarn(detail);
    }

    /**
     * Adds a step but caps the total at 99, so only setProgress can report 100; for example, 95
     * plus 10 gives 99, not 105.
     */
    public void appendProgress(float progress) {
        if ((this.progress + progress) >= 100) {
            this.progress = 99;
        } else {
            this.progress += progress;
        }

    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Returns an empty string when the detail was set to null.
     */
    public String getDetailInfo() {
        if (this.detail == null) {
            return "";
        }

        return this.detail.getDetail();
    }

    public Map<String, Task.TASK_STATUS> getConfigFinalStatus() {
        return configFinalStatus;
    }

    public void setConfigFinalStatus(Map<String, Task.TASK_STATUS> configFinalStatus) {
        this.configFinalStatus = configFinalStatus;
    }

    /**
     * For example, taskName t1, type backup and queueTime 1000 give "t1_backup_1000".
     */
    public String createProgressFileName(String taskType) {
        return String.format("%s_%s_%s", this.taskName, taskType, this.queueTime);
    }

    /**
     * For example, t1, backup, progress 50 and SUCCESS give "t1#backup#50.0#SUCCESS"; the float
     * prints with its decimal.
     */
    public synchronized String createProgressContent(String taskType) {
        return String.format("%s#%s#%s#%s", this.taskName, taskType, this.progress, this.taskStatus);
    }
}
