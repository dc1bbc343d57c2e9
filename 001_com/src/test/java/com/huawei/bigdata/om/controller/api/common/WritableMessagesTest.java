/*
 * Checks that node registration, script result and maintenance messages survive a Hadoop Writable
 * round trip. Each test builds a message, writes it with write into a DataOutputBuffer, reads it
 * back with readFields into a fresh instance made by the no-argument constructor, and then
 * compares getters. The shared roundTrip helper also fails when readFields leaves bytes unread,
 * which catches a write and a read that disagree on field count or order. The cases include absent
 * values: a request with no link, a refused registration, and null output or error strings.
 */
package com.huawei.bigdata.om.controller.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.common.maintenance.MaintenanceAction;
import com.huawei.bigdata.om.controller.api.common.maintenance.MaintenanceActionNodeResponse;
import com.huawei.bigdata.om.controller.api.common.maintenance.MaintenanceActionResponse;
import com.huawei.bigdata.om.controller.api.common.maintenance.MaintenanceStatusEnum;
import com.huawei.bigdata.om.controller.api.common.maintenance.OperationTypeEnum;
import com.huawei.bigdata.om.controller.api.common.maintenance.ToAgentMsgTypeEnum;
import com.huawei.bigdata.om.controller.api.common.node.NodeID;
import com.huawei.bigdata.om.controller.api.common.node.NodeRegistrationRequest;
import com.huawei.bigdata.om.controller.api.common.node.NodeRegistrationResponse;
import com.huawei.bigdata.om.controller.api.common.node.ScriptExecutionResult;
import com.huawei.bigdata.om.controller.api.common.node.VerificationLink;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.junit.Test;

/**
 * The node and maintenance messages of the Hadoop RPC protocols read back what was written.
 */
public class WritableMessagesTest {

    /**
     * Two instances are needed because readFields fills an existing object; the second comes back
     * with its own type, so tests call its getters without a cast.
     */
    private static <T extends Writable> T roundTrip(Writable written, T read) throws IOException {
        DataOutputBuffer out = new DataOutputBuffer();
        written.write(out);
        DataInputBuffer in = new DataInputBuffer();
        // Only the first getLength() bytes are valid; getData() may return a larger backing array,
        // whose spare bytes would otherwise be read as input.
        in.reset(out.getData(), out.getLength());
        read.readFields(in);
        // available() is 0 only when readFields consumed exactly what write produced; a field
        // written but never read leaves bytes here and fails the test.
        assertEquals("bytes left unread", 0, in.available());
        return read;
    }

    @Test
    public void nodeRegistrationMessagesRoundTrip() throws IOException {
        NodeRegistrationRequest request = roundTrip(
                new NodeRegistrationRequest(new NodeID("node-1"), new VerificationLink("token")),
                new NodeRegistrationRequest());
        assertEquals("node-1", request.getNodeID().getID());
        assertEquals("token", request.getVerificationLink().getVerificationString());
        // a request made with the node id alone carries an empty link
        request = roundTrip(new NodeRegistrationRequest(new NodeID("node-2")), new NodeRegistrationRequest());
        assertEquals("node-2", request.getNodeID().getID());
        // After reading, the link object is present and only its string is null, so callers can
        // call getVerificationLink() without a null check.
        assertNull(request.getVerificationLink().getVerificationString());

        NodeRegistrationResponse accepted = new NodeRegistrationResponse(true, "cipher");
        // The response id is set apart from the constructor, so it must be written and read on its
        // own; 42 shows that it is.
        accepted.setResponseId(42);
        accepted = roundTrip(accepted, new NodeRegistrationResponse());
        assertEquals(42, accepted.getResponseId());
        assertTrue(accepted.isRegistrationSuccess());
        assertEquals("cipher", accepted.getEncryptPasswordString());

        // a refusal carries no password
        NodeRegistrationResponse refused = roundTrip(new NodeRegistrationResponse(false),
                new NodeRegistrationResponse());
        assertFalse(refused.isRegistrationSuccess());
        // A refused response reads back an empty string for the password, not null.
        assertEquals("", refused.getEncryptPasswordString());
        // With no setResponseId call the id comes back as -1.
        assertEquals(-1, refused.getResponseId());

        // Exit code 2, an output and a null error message; the null must come back as null, not as
        // an empty string, as the last assertion here checks.
        ScriptExecutionResult result = roundTrip(new ScriptExecutionResult(2, "out", null),
                new ScriptExecutionResult());
        assertEquals(2, result.getExitCode());
        assertEquals("out", result.getOutput());
        assertNull(result.getErrMsg());
    }

    @Test
    public void maintenanceMessagesRoundTrip() throws IOException {
        // Both enums must be written in a form that maps back to the same constants, here ASYN and
        // QUERY.
        MaintenanceAction action = roundTrip(new MaintenanceAction("t1", "restart.sh",
                OperationTypeEnum.ASYN, ToAgentMsgTypeEnum.QUERY), new MaintenanceAction());
        assertEquals("t1", action.getTaskId());
        assertEquals("restart.sh", action.getCommand());
        assertEquals(OperationTypeEnum.ASYN, action.getOperationType());
        assertEquals(ToAgentMsgTypeEnum.QUERY, action.getMsgType());

        // A node response wraps a list of task responses; the count and each entry, including one
        // with a null output, must come back in the order written.
        MaintenanceActionNodeResponse node = roundTrip(new MaintenanceActionNodeResponse(Arrays.asList(
                new MaintenanceActionResponse("t1", MaintenanceStatusEnum.FAILED, "disk full"),
                new MaintenanceActionResponse("t2", MaintenanceStatusEnum.COMPLETE, null))),
                new MaintenanceActionNodeResponse());
        assertEquals(2, node.getResponses().size());
        MaintenanceActionResponse failed = node.getResponses().get(0);
        assertEquals("t1", failed.getTaskId());
        assertEquals(MaintenanceStatusEnum.FAILED, failed.getStatus());
        assertEquals("disk full", failed.getOutput());
        assertEquals(MaintenanceStatusEnum.COMPLETE, node.getResponses().get(1).getStatus());
        assertNull(node.getResponses().get(1).getOutput());
    }
}
