/*
 * A node agent's answer to a maintenance action: the task id, the task's state and the command's
 * output. The state goes on the wire as its ordinal and is read back with
 * MaintenanceStatusEnum.toMaintenanceStatus.
 */
package com.huawei.bigdata.om.controller.api.common.maintenance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class MaintenanceActionResponse implements Writable {

    private String taskId;

    private MaintenanceStatusEnum status = MaintenanceStatusEnum.TO_SEND;

    private String output;

    public MaintenanceActionResponse() {
        // for serialization.
    }

    public MaintenanceActionResponse(String taskId, MaintenanceStatusEnum status, String output) {
        this.taskId = taskId;
        this.status = status;
        this.output = output;
    }

    public String getTaskId() {
        return taskId;
    }

    public MaintenanceStatusEnum getStatus() {
        return status;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        WritableUtils.writeString(out, taskId);
        WritableUtils.writeVInt(out, status.ordinal());
        WritableUtils.writeString(out, output);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        taskId = WritableUtils.readString(in);
        status = MaintenanceStatusEnum.toMaintenanceStatus(WritableUtils.readVInt(in));
        output = WritableUtils.readString(in);
    }

    @Override
    public String toString() {
        return "MaintenanceActionResponse [taskId=" + taskId + ", status=" + status + "]";
    }
}
