/*
 * Summary of a backup or recovery task as the REST API returns it: when and where it was created,
 * its name, the progress of its current run and that run's status.
 */
package com.huawei.bigdata.om.controller.api.common.backup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TaskProfile {

    private long createTime;

    private String clusterName;

    private String taskName;

    private float progress;

    private String status;

    public TaskProfile() {
    }

    public TaskProfile(long createTime, String clusterName, String taskName, float progress, String status) {
        this.createTime = createTime;
        this.clusterName = clusterName;
        this.taskName = taskName;
        this.progress = progress;
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getTaskName() {
        return taskName;
    }

    public float getProgress() {
        return progress;
    }

    public String getStatus() {
        return status;
    }
}
