/*
 * Carries a process health state and an alarm cause code, and converts both to and from Hadoop's
 * binary Writable format. write emits the enum first and then the code as a variable-length int.
 * readFields must consume them in that same order, and it overwrites both fields of an existing
 * instance.
 */
package com.huawei.bigdata.om.controller.api.model;

import com.huawei.bigdata.om.controller.api.common.process.ProcessHealthState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * Process health status details.
 */
public class ProcessHealthStatus implements Writable {
    private ProcessHealthState state;
    private int alarmCauseCode;

    public ProcessHealthStatus(ProcessHealthState state, int alarmCauseCode) {
        this.state = state;
        this.alarmCauseCode = alarmCauseCode;
    }

    public ProcessHealthState getState() {
        return this.state;
    }

    public void setState(ProcessHealthState state) {
        this.state = state;
    }

    public int getAlarmCauseCode() {
        return this.alarmCauseCode;
    }

    public void setAlarmCauseCode(int alarmCauseCode) {
        this.alarmCauseCode = alarmCauseCode;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        this.state = WritableUtils.readEnum(in, ProcessHealthState.class);
        // readVInt uses a variable-length encoding, so a small code such as 5 occupies one byte
        // while large values take up to five.
        this.alarmCauseCode = WritableUtils.readVInt(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        WritableUtils.writeEnum(out, this.state);
        WritableUtils.writeVInt(out, this.alarmCauseCode);
    }

};
