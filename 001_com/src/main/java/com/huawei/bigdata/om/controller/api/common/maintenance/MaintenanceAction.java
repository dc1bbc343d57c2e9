/*
 * A maintenance request sent to a node agent over MaintenanceCommunicationPortocol: the task it
 * belongs to, the command to run, how to run it (OperationTypeEnum) and whether the message runs the
 * task or queries it (ToAgentMsgTypeEnum). On the wire: two WritableUtils strings, then the two
 * enums by name.
 */
package com.huawei.bigdata.om.controller.api.common.maintenance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class MaintenanceAction implements Writable {

    private String taskId;

    private String command;

    private OperationTypeEnum operationType = OperationTypeEnum.SYN;

    private ToAgentMsgTypeEnum msgType = ToAgentMsgTypeEnum.EXCUTE;

    public MaintenanceAction() {
        // for serialization.
    }

    public MaintenanceAction(String taskId, String command, OperationTypeEnum operationType,
            ToAgentMsgTypeEnum msgType) {
        this.taskId = taskId;
        this.command = command;
        this.operationType = operationType;
        this.msgType = msgType;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getCommand() {
        return command;
    }

    public OperationTypeEnum getOperationType() {
        return operationType;
    }

    public ToAgentMsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        WritableUtils.writeString(out, taskId);
        WritableUtils.writeString(out, command);
        WritableUtils.writeEnum(out, operationType);
        WritableUtils.writeEnum(out, msgType);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        taskId = WritableUtils.readString(in);
        command = WritableUtils.readString(in);
        operationType = WritableUtils.readEnum(in, OperationTypeEnum.class);
        msgType = WritableUtils.readEnum(in, ToAgentMsgTypeEnum.class);
    }

    @Override
    public String toString() {
        return "MaintenanceAction [taskId=" + taskId + ", operationType=" + operationType + ", msgType="
                + msgType + "]";
    }
}
