/*
 * A node agent's answers to all its batch maintenance tasks, written as a count followed by each
 * MaintenanceActionResponse.
 */
package com.huawei.bigdata.om.controller.api.common.maintenance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class MaintenanceActionNodeResponse implements Writable {

    /**
     * Starts empty, so a default-constructed instance writes a count of zero; readFields replaces
     * the list instead of adding to it.
     */
    private List<MaintenanceActionResponse> responses = new ArrayList<MaintenanceActionResponse>();

    public MaintenanceActionNodeResponse() {
        // for serialization.
    }

    /**
     * Keeps the caller's list itself, so later changes to it are what write sends; write needs the
     * list to be non-null.
     */
    public MaintenanceActionNodeResponse(List<MaintenanceActionResponse> responses) {
        this.responses = responses;
    }

    public List<MaintenanceActionResponse> getResponses() {
        return responses;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The count goes first as a variable-length int so readFields knows how many responses
        // follow; each response then writes its own fields.
        WritableUtils.writeVInt(out, responses.size());
        for (MaintenanceActionResponse response : responses) {
            response.write(out);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int size = WritableUtils.readVInt(in);
        // A fresh list sized to the count, filled in the order write produced: a count of 2 is
        // followed by two responses read one after the other.
        responses = new ArrayList<MaintenanceActionResponse>(size);
        for (int i = 0; i < size; i++) {
            MaintenanceActionResponse response = new MaintenanceActionResponse();
            response.readFields(in);
            responses.add(response);
        }
    }
}
